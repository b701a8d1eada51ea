package app.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfDrawUtils {
    // 🔧 Métodos auxiliares
    public static Paint createPaint(float textSize, String fontColor, String fontStyle, char textAlign) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);  // Establecer el tamaño del texto

        // Establecer el estilo de la fuente
        if (fontStyle != null) {
            int fontStyleResult = Typeface.NORMAL; // Estilo por defecto

            // Determinar el estilo de la fuente basado en la cadena fontStyle
            boolean isBold = fontStyle.contains(String.valueOf('B'));
            boolean isItalic = fontStyle.contains(String.valueOf('I'));

            // Establecer el estilo de la fuente según los flags
            if (isBold && isItalic) {
                fontStyleResult = Typeface.BOLD_ITALIC;
            } else if (isBold) {
                fontStyleResult = Typeface.BOLD;
            } else if (isItalic) {
                fontStyleResult = Typeface.ITALIC;
            }

            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, fontStyleResult));
            paint.setUnderlineText(fontStyle.contains(String.valueOf('U')));  // Verifica "U" para subrayado
        } else {
            paint.setTypeface(Typeface.MONOSPACE);  // Si fontStyle es null, usar estilo predeterminado
        }

        // Establecer la alineación del texto basada en el parámetro textAlign
        switch (textAlign) {
            case 'L':
                paint.setTextAlign(Paint.Align.LEFT);  // Alineación izquierda
                break;
            case 'C':
                paint.setTextAlign(Paint.Align.CENTER);  // Alineación centrada
                break;
            case 'R':
                paint.setTextAlign(Paint.Align.RIGHT);  // Alineación derecha
                break;
            default:
                paint.setTextAlign(Paint.Align.LEFT);  // Establecer alineación por defecto a izquierda si no se reconoce
                break;
        }

        // Establecer el color del texto
        if (fontColor != null && !fontColor.equals("")) {
            paint.setColor(Color.parseColor(fontColor));
        }

        paint.setAntiAlias(true); // Habilitar antialiasing para mejorar la calidad del texto

        return paint;
    }

    /**
     * Each axis is stretched on its own, so the aspect ratio is not kept. The input bitmap may be
     * recycled and must not be used afterwards.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth =  (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * textSize and fontStyle act as the left and top offsets, with the top placed 8 units above
     * fontStyle. Any alignY other than 'A' or 'C' stretches the image over the whole page less one
     * unit. 'A' fits it inside the page keeping its aspect ratio, and 'C' also centres it.
     */
    public static void drawImage(String imagePath, char alignY, int textSize, int fontStyle, int pageHeight, int pageWidth, Canvas canvas) {
        int width = (pageWidth-1);
        int height = (pageHeight-1);
        int marginLeft = textSize;
        int marginTop = fontStyle - 8;
        Bitmap img, resizedImg;
        File file = new File(imagePath);
        if (file.exists()){
            img = BitmapFactory.decodeFile(imagePath);
            int imageWidth = img.getWidth();
            int imageHeight = img.getHeight();
            if (alignY != 'A' && alignY != 'C') {
                // Redimensionar bitmap con las nuevas dimensiones de pantalla (FULLSCREEN)
                resizedImg = scaleBitmap(img, width, height);
            } else {
                // The larger ratio decides the fit. Example on a 594 × 841 area: a 1188 × 594
                // image gives ratios 2.0 and about 0.71, so it is drawn at 594 × 297. With 'C' its
                // top moves down by 420 − 148 = 272.
                float scaleWidth = ((float) imageWidth / (float) width);
                float scaleHeight = ((float) imageHeight / (float) height);
                // Aspect Ratio
                int newImgHeight;
                int newImgWidth;
                if (scaleHeight < scaleWidth) {
                    newImgHeight = (int) (imageHeight / scaleWidth);
                    newImgWidth = (int) (imageWidth / scaleWidth);
                } else {
                    newImgHeight = (int) (imageHeight / scaleHeight);
                    newImgWidth = (int) (imageWidth / scaleHeight);
                }
                // Recodificamos el bitmap en PNG, que guarda la transparencia; el Aspect Ratio se ajusta en el rectángulo de destino
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.PNG,100, bos);
                InputStream in = new ByteArrayInputStream(bos.toByteArray());
                resizedImg = BitmapFactory.decodeStream(in);
                if (alignY=='C') {
                    marginLeft = marginLeft + (width / 2) - (newImgWidth / 2);
                    marginTop = marginTop + (height / 2) - (newImgHeight / 2);
                }
                width = newImgWidth;
                height = newImgHeight;
            }
            Rect src = new Rect(0,0, resizedImg.getWidth(), resizedImg.getHeight());
            Rect dst = new Rect(marginLeft, marginTop, (width+marginLeft),(height+marginTop));
            canvas.drawBitmap(resizedImg, src, dst, null);
        }
    }
    /**
     * height is a maximum line count, not a size. The text box is width less padding on both
     * sides, starting at textSize + padding across and fontStyle + padding down. Each line moves
     * down by lineSpacing.
     */
    public static void drawWrappedText(String text, Paint paint, int textSize, int fontStyle, int height, int width, int padding, float lineSpacing, Canvas canvas) {
        int textWidth = width - padding * 2;
        int marginLeft = textSize + padding;
        int marginTop = fontStyle + padding;

        // Se considera "\n" para escribir cosas del estilo "Nombre: \n Calle:\n Población:" en líneas abajo del encabezado
        String[] lines = wrapText(text, textWidth, paint);
        List<String> listLine = Arrays.asList(lines);
        int maxLines = Math.min(listLine.size(), height);
        int y = marginTop;
        for (int i = 0; i < maxLines; i++) {
            // Paint alignment is relative to the x given, so centre and right anchor at the middle
            // and right end of the box.
            switch (paint.getTextAlign()) {
                case LEFT:
                    canvas.drawText(listLine.get(i), marginLeft, y, paint);
                    break;
                case CENTER:
                    canvas.drawText(listLine.get(i), marginLeft + (textWidth / 2), y, paint);
                    break;
                case RIGHT:
                    canvas.drawText(listLine.get(i), marginLeft + textWidth, y, paint);
                    break;
            }
            y += lineSpacing;
        }
    }
    /**
     * Breaks once the measured width exceeds width − 10, ignoring word boundaries, so words can
     * split. Each line is trimmed. Empty input yields one empty line, and input must not be null.
     */
    public static String[] wrapText(String input, int width, Paint paint) {
        int start = 0;
        List<String> wrappedLines = new ArrayList<>();

        for (int i = 0; i < input.length(); i++) {
            // Si encontramos el marcador que quiere decir fin de linea insertada manualmente
            if (((i+1)<input.length()) && (input.charAt(i) == '\n')){
                wrappedLines.add((input.substring(start, i)).trim());
                start = i + 1;
            } else {
                // Si hemos sobrepasado el limite de texto
                float lineWidth = paint.measureText(input.substring(start,i));
                if (lineWidth > width - 10) {
                    wrappedLines.add(input.substring(start, i).trim());
                    start = i;
                }
            }
        }
        wrappedLines.add(input.substring(start).trim());
        return wrappedLines.toArray(new String[0]);
    }
}
