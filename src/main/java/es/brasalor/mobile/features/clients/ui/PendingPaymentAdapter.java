/*
 * Binds PendingCollection records to a RecyclerView and reports row taps through
 * OnPaymentClickListener. The adapter uses the caller's list directly, and setItems swaps it
 * without notifying. While binding a row it opens the shared DatabaseFacade, fills the amount,
 * invoice text and dates, and closes it again. It then picks the row background from the mode
 * character.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.printer2.PendingCollection;
import app.util.DateUtils;
import app.util.NumberFormatter;
import es.brasalor.mobile.R;

import java.util.List;

/**
 * Shows PendingCollection rows as pending payments. The amount, page count, label, dates and mode drive
 * what each row shows.
 */
public class PendingPaymentAdapter extends RecyclerView.Adapter<PendingPaymentAdapter.PaymentViewHolder> {

    private List<PendingCollection> items;
    private final Context context;
    private final DatabaseFacade dbHelper;
    private OnPaymentClickListener listener;


    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View      container;
        private final TextView  idView;
        private final TextView  sentDateView;
        private final TextView  maxDateView;
        private final TextView  pendingView;

        public PaymentViewHolder(View itemView){
            super(itemView);

            container = itemView.findViewById(R.id.lytClienteCobroContainer);
            idView = (TextView)itemView.findViewById(R.id.tvClienteCobroId);
            sentDateView = (TextView)itemView.findViewById(R.id.tvClienteCobroFechaEnv);
            maxDateView = (TextView)itemView.findViewById(R.id.tvClienteCobroFechaMax);
            pendingView = (TextView)itemView.findViewById(R.id.tvClienteCobroPorPagar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked at tap time, so it can be set after rows already
                    // exist.
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public PendingPaymentAdapter(Context context, List<PendingCollection> items){
        this.items = items;
        this.dbHelper = DatabaseFacade.getInstance(context);
        this.context = context;
    }

    public void setOnPaymentClickListener(OnPaymentClickListener paymentClickListener){
        this.listener = paymentClickListener;
    }

    public PendingCollection getItem(int position) {
        try {
            // getAdapterPosition returns -1 for a row being removed. get(-1) throws, and this
            // method then returns null, the same as for any position outside the list.
            return (items != null) ? items.get(position) : null;
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        String text;
        String sentDate;
        String maxDate;
        String price;

        try {
            PendingCollection payment = items.get(position);

            if(payment != null) {
                // Opened for the formatting below and closed once both dates are set.
                dbHelper.open();

                // The getDensity value is formatted to two decimals and placed into the euro
                // amount format string.
                price = String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(payment.getDensity(), 2, true));
                holder.pendingView.setText(price);

                // A page count of 0 shows the no-value text. A label is upper-cased and appended
                // in brackets with a trailing space; for example, label "abc" adds " [ABC] ".
                text = (payment.getPageCount() != 0) ? String.format(context.getString(R.string.format_cobro_factura), payment.getPageCount()) : context.getString(R.string.info_no_valor);

                if(payment.getLabel() != null && !payment.getLabel().isEmpty()) {
                    text += " [" + payment.getLabel().toUpperCase() + "] ";
                }

                holder.idView.setText(text);
                sentDate = DateUtils.formatShortDate(context, payment.getStartDate(), false);
                maxDate = DateUtils.formatShortDate(context, payment.getEndDate(), false);

                // A null formatted date clears the view's text.
                if(sentDate != null) {
                    holder.sentDateView.setText(sentDate);
                } else {
                    holder.sentDateView.setText("");
                }

                if(maxDate != null) {
                    holder.maxDateView.setText(maxDate);
                } else {
                    holder.maxDateView.setText("");
                }

                dbHelper.close();

                // Mode 'C' uses the sent-modified selector, and every other mode uses the not-sent
                // selector.
                if (payment.getMode() == 'C') {
                    holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado_modificado);
                } else {
                    holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context, "AdapClienteCobroPendiente", "ERROR", "Error en adaptador de COBROS PENDIENTES: " + ex.getMessage());
        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_cobro_pendiente_tabinfo, parent, false);

        return new PaymentViewHolder(itemView);
    }

    public void setItems(List<PendingCollection> items) {
        // The RecyclerView is not notified, so the caller must call notifyDataSetChanged
        // afterwards.
        this.items = items;
    }

    public interface OnPaymentClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }
}
