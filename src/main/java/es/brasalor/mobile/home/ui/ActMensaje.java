/*
 * Shows a message screen built entirely from intent extras: a title, text, an optional image
 * loaded from a URL or a drawable, and an optional action button. The button opens the http link
 * in a browser. When there is no link, it starts the activity named by the intent extra, first as
 * a class name and then as an intent action, and closes this screen once that start succeeds. A
 * missing title or text hides its view, and with neither a link nor an intent the button is
 * removed.
 */
package es.brasalor.mobile.home.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

public class ActMensaje extends AppCompatActivity {

	// Datos activity
	private String linkUrl;
	/**
	 * Tried first as a fully qualified class name, and otherwise as an intent action string.
	 */
	private String intentClassName;

	// Controles
	private TextView titleView;
	private TextView contentView;
	private ImageView imageView;
	private Button actionButton;

	private void bindViews() {

		titleView = (TextView) findViewById(R.id.tvMensajeTitle);
		contentView = (TextView) findViewById(R.id.tvMensajeContent);
		imageView = (ImageView) findViewById(R.id.imgMensajeImage);
		actionButton = (Button) findViewById(R.id.btnMensajeAction);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mensaje);

		Intent intent = getIntent();

		if (intent != null) {
			String imageUrl = intent.getStringExtra("image");
			// 0 means no drawable was given.
			int imageResId = intent.getIntExtra("image_drawable", 0);
			String title = intent.getStringExtra("title");
			String text = intent.getStringExtra("content");
			linkUrl = intent.getStringExtra("http");
			intentClassName = intent.getStringExtra("intent");
			// Se añaden al texto los contenidos adicionales content1..content10
			for(int i = 1; i <= 10; i++){
				String content = intent.getStringExtra("content" + i);
				if(content != null && !content.isEmpty()){
					text = (text == null) ? content : text.concat(" " + content);
				}
			}
			bindViews();

			// INVISIBLE keeps the view's space in the layout, unlike the GONE used for the image
			// and the button.
			if (title != null && !title.isEmpty()) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.INVISIBLE);
			}

			if (text != null && !text.isEmpty()) {
				contentView.setText(text);
			} else {
				contentView.setVisibility(View.INVISIBLE);
			}

			// A non-empty image URL takes precedence over the drawable id.
			if (imageUrl != null && !imageUrl.isEmpty()) {
				Picasso.get()
					.load(imageUrl)
					.into(imageView);
			} else if (imageResId != 0) {
				Picasso.get()
					.load(imageResId)
					.into(imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}

			if ((linkUrl == null || linkUrl.isEmpty()) && (intentClassName == null || intentClassName.isEmpty())) {
				actionButton.setVisibility(View.GONE);
			} else {

				// A link wins over an intent, both for the button label and for what a click does.
				if (linkUrl != null && !linkUrl.isEmpty()){
					actionButton.setText(getString(R.string.btnMensajeMasInfo));
				}else{
					actionButton.setText(getString(R.string.btnMensajeAccion));
				}
				actionButton.setVisibility(View.VISIBLE);

				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View item) {

						Intent browserIntent;

						if (linkUrl != null && !linkUrl.isEmpty()) {
							browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(linkUrl));
							startActivity(browserIntent);
						} else {
							Class<?> ActIntent = null;
							try {
								// Class.forName must find the named class. If it does not, the
								// same string is retried as an intent action, and a second failure
								// is only printed, leaving this screen open.
								ActIntent = Class.forName(intentClassName);
								Intent intent = new Intent(ActMensaje.this, ActIntent);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								finish();
							} catch (ClassNotFoundException e1) {
								e1.printStackTrace();
								try {
									Intent intent = new Intent(intentClassName);
									startActivity(intent);
									overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
									finish();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
					}
				});
			}
		} else {
			// Without a launching intent there is nothing to show, so the screen closes at once.
			finish();
		}
	}
}
