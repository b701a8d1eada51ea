/*
 * Shows one expense record for viewing, creating or editing, and saves it through DatabaseFacade.
 * onCreate fetches the database and settings singletons. onCreateView then picks the record from
 * saved state, from the arguments' GASTOS_ACCION, or as a fresh one, and setupViews binds it to
 * one of two layouts told apart by the parent layout's tag. The large layout chooses the type
 * through a RadioSelectionDialog whose answer arrives in onDialogResult; the small one uses an
 * ExpandableListView backed by ExpenseTypeAdapter. Pickers and dialogs write straight into the
 * shared expense field; confirmSave validates it and asks how to save, and saveExpense writes the
 * row and reports to the attached FragmentInteractionListener. For records not yet stored, a
 * time-tick receiver keeps the shown date current until a picker sets one, and onPause and
 * onResume stop and restart it.
 */
package app.expense;

import app.dialog.DatePickerHelper;
import app.dialog.DateTimePickerDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.TimePickerFragment;
import app.dialog.AmountDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.model2.ExpenseType;
import app.model2.Expense;

import app.prefs.AppSettings;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

/**
 * A stored record is recognised by a non-zero getOrder(). Records in STATE_UPLOADED are read-only:
 * no click listeners are attached and their inputs are disabled. The host context must implement
 * FragmentInteractionListener, otherwise onAttach throws.
 */
public class ExpenseFragment
        extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; sendResultToListener skips the callback while it is
     * null.
     */
    private FragmentInteractionListener listener;
    /**
     * Obtained in onCreate. Every database use below is bracketed by open() and close().
     */
    private DatabaseFacade db;
    /**
     * Settings singleton from onCreate, read for the device channel, default representative and
     * worker, routes mode with its period, and the company's price decimals.
     */
    private AppSettings config;
    /**
     * The record being shown. Pickers, dialogs and the type list change it in memory only;
     * saveExpense is what persists it. setupViews reads it throughout, so it must be set before
     * setupViews runs.
     */
    private Expense expense;

    private TextView fechaText;
    /**
     * Bound only on the large layout, where onDialogResult writes the chosen type's description
     * into it.
     */
    private TextView tipoText;
    /**
     * Bound only on the small layout; the large layout shows date and time together in fechaText.
     */
    private TextView horaText;
    private TextView importeText;
    private EditText detalleEdit;

    /**
     * Bound only on the small layout, where it replaces the type dialog.
     */
    private ExpandableListView tipoList;
    /**
     * Created and registered in setupViews only for records whose order is 0, and null otherwise;
     * onPause relies on that null to know there is nothing to unregister.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * True only after onPause has unregistered the receiver successfully, so onResume re-registers
     * in exactly that case.
     */
    private boolean timeTickPaused;

    /**
     * Tag of the root layout, compared with TAG_PANTALLA_GRA or TAG_PANTALLA_PEQ to choose between
     * the large and small layout branches. It is assigned at the start of setupViews, so nothing
     * that reads it may run earlier.
     */
    private String screenTag;

    public ExpenseFragment() {

    }

    /**
     * Runs on every time tick and on resume to show the current moment. On the large layout the
     * formatted string loses its last three characters; for example, a 19-character string keeps
     * its first 16. The small layout splits the date and the time into two views.
     */
    private void setTime() {
        final Calendar instance = Calendar.getInstance();

        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            String cal = DateUtils.formatNumericDate(instance, true, true, true);
            cal = cal.substring(0, cal.length() - 3);
            fechaText.setText(cal);
        } else {
            String date = DateUtils.formatNumericDate(instance, false, true, true);
            String hour = DateUtils.formatTimeOfDay(instance, false, true, false);
            fechaText.setText(date);
            horaText.setText(hour);
        }
    }

    /**
     * Colours the section frames according to the record state. On the large layout only
     * STATE_CLOSED and STATE_UPLOADED change the borders and title backgrounds, and any other
     * state keeps the layout's own styling. On the small layout the headers and the detail icon
     * always get a colour, with colorPrimary for any other state.
     */
    private void processStateLayoutColor(View rootView, int documentStatus) {
        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            final RelativeLayout incidenciaFechaParentLayout = rootView
                    .findViewById(R.id.lytGastoFechaParent);
            final TextView incidenciaFechaLayoutTitle = rootView
                    .findViewById(R.id.tvGastoFechaTitulo);
            final RelativeLayout incidenciaDatosParentLayout = rootView
                    .findViewById(R.id.lytGastoDatosParent);
            final TextView incidenciaDatosLayoutTitle = rootView
                    .findViewById(R.id.tvGastoDatosTitulo);
            final RelativeLayout incidenciaDetalleParentLayout = rootView
                    .findViewById(R.id.lytGastoDetalleParent);
            final TextView incidenciaDetalleLayoutTitle = rootView
                    .findViewById(R.id.tvGastoDetalleTitulo);
            switch (documentStatus) {
                case Expense.STATE_CLOSED:
                    incidenciaFechaParentLayout.setBackgroundResource(R.drawable.border_layout_finalizado);
                    incidenciaDatosParentLayout.setBackgroundResource(R.drawable.border_layout_finalizado);
                    incidenciaDetalleParentLayout.setBackgroundResource(R.drawable.border_layout_finalizado);
                    incidenciaFechaLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_finalizado_background));
                    incidenciaDatosLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_finalizado_background));
                    incidenciaDetalleLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_finalizado_background));
                    break;
                case Expense.STATE_UPLOADED:
                    incidenciaFechaParentLayout.setBackgroundResource(R.drawable.border_layout_enviado);
                    incidenciaDatosParentLayout.setBackgroundResource(R.drawable.border_layout_enviado);
                    incidenciaDetalleParentLayout.setBackgroundResource(R.drawable.border_layout_enviado);
                    incidenciaFechaLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_enviado_background));
                    incidenciaDatosLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_enviado_background));
                    incidenciaDetalleLayoutTitle.setBackgroundColor(ContextCompat
                            .getColor(getContext(), R.color.documento_enviado_background));
                    break;
            }
        } else {
            final TextView incidenciaFechaHeader = rootView
                    .findViewById(R.id.tvGastoFechaLabel);
            final TextView incidenciaHoraHeader = rootView
                    .findViewById(R.id.tvGastoHoraLabel);
            final TextView incidenciaImporteHeader = rootView
                    .findViewById(R.id.tvGastoImporteLabel);
            final ImageView incidenciaDetalleIcon = rootView
                    .findViewById(R.id.imgGastoDetalles);

            switch (documentStatus) {
                case Expense.STATE_UPLOADED:
                    LocaleUtils.setTextColorRes(
                            incidenciaFechaHeader, R.color.documento_enviado_toolbar);
                    LocaleUtils.setTextColorRes(
                            incidenciaHoraHeader, R.color.documento_enviado_toolbar);
                    LocaleUtils.setTextColorRes(
                            incidenciaImporteHeader, R.color.documento_enviado_toolbar);
                    incidenciaDetalleIcon.setColorFilter(ContextCompat
                            .getColor(getContext(), R.color.documento_enviado_toolbar));
                    break;
                case Expense.STATE_CLOSED:
                    LocaleUtils.setTextColorRes(
                            incidenciaFechaHeader, R.color.documento_finalizado_toolbar);
                    LocaleUtils.setTextColorRes(
                            incidenciaHoraHeader, R.color.documento_finalizado_toolbar);
                    LocaleUtils.setTextColorRes(
                            incidenciaImporteHeader, R.color.documento_finalizado_toolbar);
                    incidenciaDetalleIcon.setColorFilter(ContextCompat
                            .getColor(getContext(), R.color.documento_finalizado_toolbar));
                    break;
                default:
                    LocaleUtils.setTextColorRes(incidenciaFechaHeader, R.color.colorPrimary);
                    LocaleUtils.setTextColorRes(incidenciaHoraHeader, R.color.colorPrimary);
                    LocaleUtils.setTextColorRes(incidenciaImporteHeader, R.color.colorPrimary);
                    incidenciaDetalleIcon.setColorFilter(ContextCompat
                            .getColor(getContext(), R.color.colorPrimary));
                    break;
            }
        }
    }

    /**
     * Adds the GASTOS_FRAGMENT entry to the caller's bundle, changing it in place, and forwards
     * it. While the fragment is detached the result is dropped.
     */
    private void sendResultToListener(Bundle bundle) {
        bundle.putString(
                "GASTOS_FRAGMENT",
                "gastos_gasto");

        if (listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Writes the expense after the same checks as confirmSave: a type key and a non-empty detail.
     * If either is missing it shows a toast and writes nothing. db.existsExpense on type, status
     * and order decides between update and insert. On both paths it then hides the keyboard and
     * sends GASTOS_ACCION=gasto_nuevo to the listener.
     */
    private void saveExpense(boolean toClose) {
        int documentState;

        final String detail = detalleEdit.getText().toString();
        // The type key is checked before the detail, so a record missing both reports only the
        // missing type.
        if (expense.getKey() != null) {
            if (!detail.isEmpty()) {
                // Opened once here and closed after the notes step, so the existence check, the
                // write and the note share one open session.
                db.open();
                if (db.existsExpense(
                        expense.getType(), expense.getStatus(), expense.getOrder())) {

                    expense.setNote(detail);

                    // On the update path, closing only moves a STATE_SAVED record to closed via
                    // markClosed; any other state is kept as it is.
                    if (toClose) {
                        if (expense.getState() == Expense.STATE_SAVED) {
                            expense.markClosed();
                        }
                    }

                    db.updateExpense(expense);

                } else {
                    // New record: the button pressed decides its initial state. In routes mode it
                    // also takes the current period, and db.insertExpense supplies its order.
                    documentState = (toClose ? Expense.STATE_CLOSED : Expense.STATE_SAVED);

                    expense.setNote(detail);
                    expense.setState(documentState);

                    if (config.isRoutesMode()) {
                        expense.setRange(config.getPeriodFiscalYear(), config.getPeriodNumber());
                    }

                    // The order returned by the insert is written back, so the note row below and
                    // any later save use the real order instead of 0.
                    int autonum = db.insertExpense(expense);
                    expense.setOrder(autonum);
                }

                // A note row keyed by the record's type, status and order is added on every
                // save-and-close, whether the record was just inserted or updated.
                if (toClose) {
                    db.insertNotes(
                            Calendar.getInstance(), "CAJA_GASTOS",
                            Calendar.getInstance(), "G",
                            Integer.toString(expense.getType()),
                            Integer.toString(expense.getStatus()),
                            Integer.toString(expense.getOrder()));
                }

                db.close();

                // getActivity() returns null once the fragment is detached, so the keyboard is
                // hidden only while it is attached.
                if (getActivity() != null) {
                    LocaleUtils.hideKeyboard(getActivity());
                }

                Bundle bundle = new Bundle();
                bundle.putString(
                        "GASTOS_ACCION",
                        "gasto_nuevo");
                sendResultToListener(bundle);
            } else {
                Toast.makeText(
                        getActivity(), getString(R.string.toast_gasto_falta_detalle), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    getActivity(), getString(R.string.toast_gasto_falta_tipo), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the expense to the inflated layout and must run after expense is set. Unless the
     * record is uploaded it wires click handling, then builds the type chooser for the current
     * layout. A stored record (order not 0) gets its stored values; a new one gets the current
     * date, the save row and a running clock. Last, the sections are coloured by state.
     */
    private void setupViews(final View rootView) {
        fechaText = rootView.findViewById(R.id.tvGastoFecha);
        importeText = rootView.findViewById(R.id.tvGastoImporte);
        detalleEdit = rootView.findViewById(R.id.etGastoDetalle);

        final View parentLayout = rootView.findViewById(R.id.lytGastoParent);
        final View dateLayout = rootView.findViewById(R.id.lytGastoFecha);
        final View hourLayout = rootView.findViewById(R.id.lytGastoHora);
        final View amountLayout = rootView.findViewById(R.id.lytGastoImporte);
        final View numberLayout = rootView.findViewById(R.id.lytGastoTipo);
        final View saveLayout = rootView.findViewById(R.id.lytGastoCrear);
        final View saveButton = rootView.findViewById(R.id.btnGastoCrear);

        // lytGastoParent must carry a tag in every layout variant; this value selects every
        // layout-specific branch below.
        screenTag = parentLayout.getTag().toString();

        if (expense.getState() != Expense.STATE_UPLOADED) {

            // One listener shared by all clickable rows, which branches on the clicked view's id.
            View.OnClickListener defaultListeners = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.lytGastoFecha) {

                        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {

                            // Large layout: a single combined dialog seeded with the record's
                            // current date.
                            DateTimePickerDialogFragment picker =
                                    DateTimePickerDialogFragment.newInstance(
                                            getString(R.string.dialog_incidencia_seleccionar_fecha_titulo),
                                            expense.getDate(),
                                            getString(R.string.boton_aceptar),
                                            getString(R.string.boton_cancelar),
                                            "dialog_seleccionar_fecha");

                            picker.setListener(new DateTimePickerDialogFragment.DateTimePickerListener() {
                                @Override
                                public void onConfirmed(String action, Calendar result) {
                                    // The result replaces the record's date and is shown with the
                                    // same trimmed format that setTime uses.
                                    expense.setDate(result);

                                    String cal = DateUtils.formatNumericDate(result, true, true, true);
                                    cal = cal.substring(0, cal.length() - 3);
                                    fechaText.setText(cal);

                                    // A chosen date stops the live clock so later ticks don't
                                    // overwrite it. If the receiver is already unregistered, the
                                    // IllegalArgumentException from unregisterReceiver is logged
                                    // and ignored.
                                    try {
                                        getContext().unregisterReceiver(timeTickReceiver);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(String action) {
                                    // Do nothing.
                                }
                            });

                            LocaleUtils.hideKeyboard(getActivity());

                            picker.show(
                                    getActivity().getSupportFragmentManager(),
                                    "dialog_seleccionar_fecha");

                        } else {

                            // Small layout: a date-only picker seeded with today rather than the
                            // record's date; the time is set separately from the hour row.
                            DatePickerHelper picker =
                                    new DatePickerHelper(
                                            null,
                                            Calendar.getInstance(),
                                            true,
                                            getString(R.string.boton_aceptar),
                                            getString(R.string.boton_cancelar),
                                            "dialog_seleccionar_fecha");

                            picker.setListener(new DatePickerHelper.DatePickerListener() {
                                @Override
                                public void onDateSet(String action, Calendar result) {
                                    expense.setDate(result);
                                    fechaText.setText(
                                            DateUtils.formatNumericDate(result, false, true, true));

                                    // As in the large-layout branch, this stops the clock so the
                                    // picked date stays on screen.
                                    try {
                                        getContext().unregisterReceiver(timeTickReceiver);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel(String action) {
                                    // Do nothing.
                                }
                            });

                            LocaleUtils.hideKeyboard(getActivity());

                            picker.getPicker().show(
                                    getActivity().getSupportFragmentManager(),
                                    "dialog_seleccionar_fecha");
                        }

                    } else if (id == R.id.lytGastoHora) {

                        Calendar now = Calendar.getInstance();
                        // Seeded with the current hour and minute. The pick goes to
                        // expense.setTime, horaText is then re-read from expense.getDate(), and
                        // the clock stops as it does after the date pickers.
                        TimePickerFragment picker =
                                new TimePickerFragment(
                                        null,
                                        now.get(Calendar.HOUR_OF_DAY),
                                        now.get(Calendar.MINUTE),
                                        null,
                                        "dialog_introducir_hora");

                        picker.setListener(new TimePickerFragment.TimePickerListener() {
                            @Override
                            public void onTimeSelected(String action, int hour, int minute, Bundle extras) {
                                expense.setTime(hour, minute);
                                horaText.setText(DateUtils.formatTimeOfDay(
                                        expense.getDate(), false, true, false));

                                try {
                                    getContext().unregisterReceiver(timeTickReceiver);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onDismissed(String action) {
                                // Do nothing.
                            }
                        });

                        LocaleUtils.hideKeyboard(getActivity());

                        picker.getPicker().show(
                                getActivity().getSupportFragmentManager(),
                                "dialog_seleccionar_hora");

                    } else if (id == R.id.lytGastoImporte) {

                        // Opens with the current amount and the company's price decimals. The
                        // BigDecimal result is stored as a double and displayed through the
                        // format_importe_euros string.
                        AmountDialog dialog = AmountDialog.newInstance(
                                getString(R.string.dialog_gasto_importe_titulo),
                                getString(R.string.dialog_gasto_importe_mensaje),
                                expense.getAmount(),
                                -1,
                                config.getCompanyPriceDecimals(),
                                getString(R.string.boton_aceptar),
                                getString(R.string.boton_cancelar),
                                "dialog_introducir_importe");

                        dialog.setListener(new AmountDialog.AmountDialogListener() {
                            @Override
                            public void onAmountEntered(String action, BigDecimal result, Bundle extras) {
                                expense.setAmount(result.doubleValue());

                                importeText.setText(
                                        String.format(
                                                getString(R.string.format_importe_euros),
                                                NumberFormatter.formatDecimal(result, config.getCompanyPriceDecimals(), false)));
                            }

                            @Override
                            public void onAmountCancelled(String action, Bundle extras) {
                            }

                            @Override
                            public void onAmountDismissed(String action, Bundle extras) {
                            }
                        });

                        dialog.show(
                                getActivity().getSupportFragmentManager(),
                                "dialog_introducir_importe");

                    } else if (id == R.id.lytGastoTipo) {

                        // Builds parallel label and code lists in the order the type table returns
                        // them, so index i in both lists refers to the same type.
                        db.open();
                        List<ExpenseType> typeItems = db.listExpenseTypes();
                        db.close();
                        ArrayList<String> typeLabels = new ArrayList<>();
                        ArrayList<String> typeCodes = new ArrayList<>();
                        for (int i = 0; i < typeItems.size(); i++) {
                            ExpenseType codeLabel = typeItems.get(i);
                            typeLabels.add(codeLabel.getDescription());
                            typeCodes.add(codeLabel.getCode());
                        }

                        // Preselects the first code, or the record's own type when findLabel finds
                        // one. With no types at all, the preselection is the empty string.
                        String selectedLabel = typeCodes.isEmpty() ? "" : typeCodes.get(0);
                        if (expense != null) {
                            db.open();
                            if (expense.findLabel(db) != null) {
                                selectedLabel = expense.findLabel(db).getCode();
                            }
                            db.close();
                        }

                        // The chosen key is applied by onDialogResult for the tag
                        // dialog_gasto_tipo.
                        RadioSelectionDialog.newInstance(
                                getString(R.string.dialog_gasto_tipo_seleccionar),
                                getString(R.string.boton_aceptar),
                                getString(R.string.boton_cancelar),
                                "dialog_gasto_tipo",
                                typeLabels,
                                typeCodes,
                                selectedLabel,
                                "").show(
                                getActivity().getSupportFragmentManager(),
                                "dialog_gasto_tipo");

                    } else if (id == R.id.btnGastoCrear) {

                        // Saving always goes through the confirmation dialog, which validates
                        // first.
                        LocaleUtils.hideKeyboard(getActivity());
                        confirmSave();

                    }
                }
            };

            // Reached only for records that are not uploaded. The small layout gets the hour row;
            // any other layout gets the type row instead, because the small layout picks the type
            // from the expandable list.
            dateLayout.setOnClickListener(defaultListeners);
            if (screenTag.equals(getString(R.string.TAG_PANTALLA_PEQ))) {
                hourLayout.setOnClickListener(defaultListeners);
            } else {
                numberLayout.setOnClickListener(defaultListeners);
            }
            saveButton.setOnClickListener(defaultListeners);
            amountLayout.setOnClickListener(defaultListeners);

        }

        /* Set the list adapter and bind listener. */
        db.open();
        // The type list is loaded again for the adapter. The adapter is built on both layouts but
        // attached to a view only on the small one.
        List<ExpenseType> items = db.listExpenseTypes();
        db.close();
        final ExpenseTypeAdapter adapter = new ExpenseTypeAdapter(
                getActivity(),
                getString(R.string.tvGastosTipoLabel),
                items);

        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            // tipoText is assigned only here, so any code that touches it must stay on the
            // large-layout path.
            tipoText = rootView.findViewById(R.id.tvGastoTipo);
            // With no types, the type text and its edit icon are hidden and a not-available label
            // is shown instead.
            if (items.size() == 0) {
                tipoText.setVisibility(View.GONE);
                rootView.findViewById(R.id.tvGastoTipoNoDisponible)
                        .setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.imgGastoTipoEdit)
                        .setVisibility(View.GONE);
            } else {
                tipoText.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tvGastoTipoNoDisponible)
                        .setVisibility(View.GONE);
                rootView.findViewById(R.id.imgGastoTipoEdit)
                        .setVisibility(View.VISIBLE);
            }

            // Uploaded records get the detail and type disabled and the date and amount edit icons
            // hidden; those rows already have no listeners.
            if (expense.getState() == Expense.STATE_UPLOADED) {
                detalleEdit.setEnabled(false);
                tipoText.setEnabled(false);

                rootView.findViewById(R.id.imgGastoFechaEdit)
                        .setVisibility(View.GONE);
                rootView.findViewById(R.id.imgGastoImporteEdit)
                        .setVisibility(View.GONE);
            }
        } else {
            // horaText is assigned only on this branch, so code that writes it must run on the
            // small layout only.
            tipoList = rootView.findViewById(R.id.lstGastoTipo);
            horaText = rootView.findViewById(R.id.tvGastoHora);

            tipoList.setAdapter(adapter);

            // bind listener
            if (expense.getState() != Expense.STATE_UPLOADED) {
                // Picking a row stores that type's code as the expense key, which confirmSave and
                // saveExpense require. The row is marked by description, the list shrinks to its
                // collapsed height and the single group collapses.
                tipoList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(
                            ExpandableListView parent, View v,
                            int groupPosition, int childPosition,
                            long id) {

                        ExpenseType selectedItemCode =
                                (ExpenseType) adapter.getChild(groupPosition, childPosition);
                        if (selectedItemCode != null) {
                            expense.setKey(selectedItemCode.getCode());
                        }
                        adapter.selectItem(childPosition);
                        adapter.notifyDataSetChanged();

                        // Called while the group is still expanded, so resizeExpandableList treats
                        // it as about to collapse and sizes the list to the header alone.
                        resizeExpandableList(parent, groupPosition);

                        // collapse group
                        tipoList.collapseGroup(0);

                        return false;
                    }
                });

                // Resizes before the default toggle runs, which is why resizeExpandableList treats
                // the clicked group's state as already flipped.
                tipoList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(
                            ExpandableListView parent, View v, int groupPosition, long id) {
                        resizeExpandableList(parent, groupPosition);

                        return false; // return false to let the normal onGroupClick work
                    }
                });
            } else {
                // Uploaded records on the small layout: the list and the detail are disabled and
                // no listeners are set.
                tipoList.setEnabled(false);
                detalleEdit.setEnabled(false);
            }
        }

        // A non-zero order means the record is already stored, so the save row is hidden and the
        // stored values are shown.
        if (expense.getOrder() != 0) {

            saveLayout.setVisibility(View.GONE);

            db.open();
            // finalLabel is dereferenced on both layouts below, so the stored type must resolve
            // through findLabel.
            ExpenseType finalLabel = expense.findLabel(db);
            db.close();

            // The stored amount is shown with the company's price decimals.
            importeText.setText(
                    NumberFormatter.formatDouble(expense.getAmount(), config.getCompanyPriceDecimals(), false));
            detalleEdit.setText(expense.getNote());

            if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
                String cal = DateUtils.formatNumericDate(expense.getDate(), true, true, true);
                cal = cal.substring(0, cal.length() - 3);
                fechaText.setText(cal);
                tipoText.setText(finalLabel.getDescription());
            } else {
                fechaText.setText(DateUtils.formatNumericDate(expense.getDate(), false, true, true));
                horaText.setText(DateUtils.formatTimeOfDay(expense.getDate(), false, true, false));
                adapter.setSelectedName(finalLabel.getDescription());
            }

        } else {

            // Unsaved record: the save row and the current moment are shown, and the display is
            // then kept current.
            saveLayout.setVisibility(View.VISIBLE);
            Calendar now = Calendar.getInstance();
            if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
                String cal = DateUtils.formatNumericDate(now, true, true, true);
                cal = cal.substring(0, cal.length() - 3);
                fechaText.setText(cal);
            } else {
                fechaText.setText(DateUtils.formatNumericDate(now, false, true, true));
                horaText.setText(DateUtils.formatTimeOfDay(now, false, true, false));
            }

            // UPDATE CLOCK EVERY MINUTE ; SET BROADCAST RECEIVER
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ((action != null) && (action.compareTo(Intent.ACTION_TIME_TICK) == 0)) {
                        setTime();
                    }
                }
            };
            // Registered on the context rather than the view, so it keeps running until
            // unregistered; onPause unregisters it and onResume restores it.
            getContext().registerReceiver(
                    timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        // Set layout colours based on the state of the received document.
        processStateLayoutColor(rootView, expense.getState());
    }

    /**
     * Sets the list height to fit its content as it will look after the current click. Each group
     * header, and each child of every group that will be open, is measured at the list's exact
     * width with unbounded height. The heights and dividers are then summed into the layout
     * params.
     */
    private void resizeExpandableList(
            ExpandableListView mGroupExpandableListView, int groupPosition) {
        ExpandableListAdapter listAdapter = mGroupExpandableListView.getExpandableListAdapter();
        int totalHeight = 0;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                mGroupExpandableListView.getWidth(),
                View.MeasureSpec.EXACTLY);

        // A group counts as open if it is expanded and not the clicked one, or collapsed and the
        // clicked one; the clicked group's state is taken as already toggled.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each
            // measurement, so the rows on screen are untouched.
            View groupItem = listAdapter.getGroupView(i, false, null, mGroupExpandableListView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // Count the children of groups that will be expanded after this click.
            if ((mGroupExpandableListView.isGroupExpanded(i) && i != groupPosition)
                    || (!mGroupExpandableListView.isGroupExpanded(i) && i == groupPosition))  {

                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(
                            i, j, false, null, mGroupExpandableListView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = mGroupExpandableListView.getLayoutParams();
        // add the height of the dividers between groups.
        int height = totalHeight +
                (mGroupExpandableListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Worked example: one 48 px header, three 40 px children being expanded and a 2 px divider
        // give 48 + 120 + 2 × (1 − 1) = 168, which is kept. Only a total under 10 px is replaced
        // by 200 px.
        if (height < 10) {
            height = 200; // notice this is set absolute, not depending on screen size
        }

        params.height = height;
        mGroupExpandableListView.setLayoutParams(params);
        mGroupExpandableListView.requestLayout();
    }

    /**
     * Checks that a type key is set and the detail is non-empty, and toasts the first missing one,
     * type first. Otherwise it asks how to save: positive saves and finishes via
     * saveExpense(true), neutral saves via saveExpense(false), and negative does nothing.
     */
    public void confirmSave() {
        final String detail = detalleEdit.getText().toString();

        if (expense.getKey() != null) {
            if (!detail.isEmpty()) {

                MessageDialog saveConfirmDialog =
                        MessageDialog.newInstance(
                                getString(R.string.dialog_gasto_guardar_titulo),
                                getString(R.string.dialog_gasto_guardar_mensaje),
                                getString(R.string.boton_guardar_finalizar),
                                getString(R.string.boton_cancelar),
                                getString(R.string.boton_guardar),
                                null,
                                "dialog_gasto_guardar");

                saveConfirmDialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onPositive(String action, Bundle extras) {
                        saveExpense(true);
                    }

                    @Override
                    public void onNeutral(String action, Bundle extras) {
                        saveExpense(false);
                    }

                    @Override
                    public void onNegative(String action, Bundle extras) {
                        // Do nothing.
                    }
                });

                saveConfirmDialog.show(
                        getActivity().getSupportFragmentManager(),
                        "dialog_gasto_guardar");
            } else {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.toast_gasto_falta_detalle),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.toast_gasto_falta_tipo),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fails with a RuntimeException when the host context does not implement
     * FragmentInteractionListener, so listener can be null only after detach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Only the tag and key arguments are read; value is ignored.
     */
    public void onDialogResult(String tag, String key, String value) {

        // Only the type dialog is handled. The key is looked up with db.findExpenseType, and the type is
        // left unchanged when nothing matches. tipoText exists only on the large layout, which is
        // the only layout that opens this dialog.
        if (tag.equals("dialog_gasto_tipo")) {
            ExpenseType selected;

            db.open();
            selected = db.findExpenseType(key);
            db.close();

            if (selected != null) {
                tipoText.setText(selected.getDescription());
                expense.setKey(selected.getCode());
            }
        }
    }

    /**
     * Both singletons are fetched here because onCreateView needs them to load or build the
     * expense.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseFacade.getInstance(getContext());
        config = AppSettings.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView =
                inflater.inflate(R.layout.fragment_gastos_gasto, container, false);

        // On recreation the record is re-read from the database by the three numbers that
        // onSaveInstanceState stored, each 0 when absent. In-memory edits are not in the bundle,
        // so they are not brought back from it.
        if (savedInstanceState != null) {

            int incidencia_ejercicio =
                    savedInstanceState.getInt("gasto_ejercicio", 0);
            int incidencia_canal =
                    savedInstanceState.getInt("gasto_canal", 0);
            int incidencia_autonum =
                    savedInstanceState.getInt("gasto_autonum", 0);

            db.open();
            expense = db.getExpense(incidencia_ejercicio, incidencia_canal, incidencia_autonum);
            db.close();

            // Nothing was found under those numbers, so a fresh record is built from the current
            // year, config.getDeviceChannel(), the current time and the configured representative
            // and worker. In routes mode it is also tied to the current period.
            if (expense == null) {
                Calendar now = Calendar.getInstance();
                expense = new Expense(
                        now.get(Calendar.YEAR),
                        config.getDeviceChannel(),
                        0,
                        now.getTimeInMillis(),
                        config.getRepresentative1(),
                        config.getWorker1(),
                        null,
                        null,
                        0.0,
                        0);

                if (config.isRoutesMode()) {
                    expense.setRange(config.getPeriodFiscalYear(), config.getPeriodNumber());
                }
            }
        } else {

            // Without saved state the arguments decide. gasto_crear builds a fresh record, and
            // gasto_consultar loads one by GASTOS_EJERCICIO, GASTOS_CANAL and GASTOS_AUTONUM, each
            // 0 when absent. Any other action, a missing action or missing arguments leave expense
            // unchanged.
            if (getArguments() != null) {
                Bundle bundletrans = getArguments();

                String incidenciaaction =
                        bundletrans.getString("GASTOS_ACCION");
                if (incidenciaaction != null) {

                    if (!incidenciaaction.equals("gasto_crear")) {

                        if (incidenciaaction.equals("gasto_consultar")) {
                            int incidencia_ejercicio =
                                    bundletrans.getInt("GASTOS_EJERCICIO", 0);
                            int incidencia_canal =
                                    bundletrans.getInt("GASTOS_CANAL", 0);
                            int incidencia_autonum =
                                    bundletrans.getInt("GASTOS_AUTONUM", 0);

                            db.open();
                            expense = db.getExpense(incidencia_ejercicio, incidencia_canal, incidencia_autonum);
                            db.close();
                        }

                    } else {

                        Calendar now = Calendar.getInstance();
                        expense = new Expense(
                                now.get(Calendar.YEAR),
                                config.getDeviceChannel(),
                                0,
                                now.getTimeInMillis(),
                                config.getRepresentative1(),
                                config.getWorker1(),
                                null,
                                null,
                                0.0,
                                0);

                        if (config.isRoutesMode()) {
                            expense.setRange(config.getPeriodFiscalYear(), config.getPeriodNumber());
                        }
                    }
                }
            }
        }

        setupViews(rootView);

        // Return the current view.
        return rootView;
    }

    /**
     * Clearing the listener stops sendResultToListener from calling into a host that is no longer
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Stores only the record's type, status and order, under the gasto_* keys that onCreateView
     * reads back; the record itself is re-read from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (expense != null) {
            outState.putInt("gasto_ejercicio", expense.getType());
            outState.putInt("gasto_canal", expense.getStatus());
            outState.putInt("gasto_autonum", expense.getOrder());
        }
    }

    /**
     * Restarts the clock only if onPause actually stopped it, and refreshes the display at once
     * because ticks were missed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (timeTickPaused) {
            timeTickPaused = false;
            getContext().registerReceiver(
                    timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            setTime();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in setupViews only for new records, and again in onResume
        // after a pause, so it is unregistered here only when one was ever created. Any exception from unregistering one
        // that is already gone is logged and ignored.
        if (timeTickReceiver != null) {
            try {
                getContext().unregisterReceiver(timeTickReceiver);
                // Set only after a successful unregister. A clock already stopped by a picker
                // throws here instead, keeps the flag false and is not restarted by onResume.
                timeTickPaused = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One group titled groupTitle, whose children are all the expense types in list order. The
     * selection is tracked by description in selectedName, not by position, and the group header
     * shows it in place of the expand arrow.
     */
    private class ExpenseTypeAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final List<ExpenseType> items;
        private String groupTitle;
        private String selectedName;

        ExpenseTypeAdapter(Context context, String groupTitle, List<ExpenseType> items) {
            this.context     = context;
            this.items       = items;
            this.groupTitle  = groupTitle;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // groupPosition is ignored, since getGroupCount always returns 1.
            return items.get(childPosition);
        }

        /**
         * Used for stored records to mark their type by description before the list is first
         * drawn.
         */
        void setSelectedName(String name) {
            selectedName = name;
        }

        /**
         * position is the child index in items, so it must match the order returned by
         * db.listExpenseTypes.
         */
        void selectItem(int position) {
            final ExpenseType item = items.get(position);
            if (item != null) {
                selectedName = item.getDescription();
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View view, ViewGroup viewGroup) {
            View rowView = view;

            final ExpenseType item = (ExpenseType) getChild(groupPosition, childPosition);

            if (item != null) {
                String name = item.getDescription();
                // A passed-in row is reused; a new row is inflated only when none is given.
                if (view == null) {
                    final LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(
                            R.layout.list_expandable_item, viewGroup, false);
                }
                TextView listItemNombre =
                        rowView.findViewById(R.id.tvListItem);
                listItemNombre.setText(name);

                // Rows are matched to selectedName by description, so two types with the same
                // description would both show the check mark.
                ImageView imgItemSelected = rowView.findViewById(R.id.imgListItem);

                // Display the checkmark on the selected item.
                if (name.equals(selectedName)) {
                    imgItemSelected.setVisibility(View.VISIBLE);
                } else {
                    imgItemSelected.setVisibility(View.GONE);
                }
            }

            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every type is a child of the one group.
            return items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitle;
        }

        @Override
        public int getGroupCount() {
            // Always a single group, which is why onChildClick collapses group 0.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            View rowView = view;

            // Shadows the field, with the same value, because getGroup ignores the position.
            final String groupTitle = (String) getGroup(groupPosition);

            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(
                        R.layout.list_expandable_group, viewGroup, false);
            }

            // GET TITLE VIEW; BIND TITLE
            TextView listGroupTitle = rowView.findViewById(R.id.tvExpandableGroupTitle);
            listGroupTitle.setText(groupTitle);
            // The header colour follows the record state as in processStateLayoutColor's
            // small-layout branch, with colorPrimary for any other state.
            if (expense != null) {
                switch (expense.getState()) {
                    case Expense.STATE_UPLOADED:
                        LocaleUtils.setTextColorRes(
                                listGroupTitle, R.color.documento_enviado_toolbar);
                        break;
                    case Expense.STATE_CLOSED:
                        LocaleUtils.setTextColorRes(
                                listGroupTitle, R.color.documento_finalizado_toolbar);
                        break;
                    default:
                        LocaleUtils.setTextColorRes(
                                listGroupTitle, R.color.colorPrimary);
                        break;
                }
            }

            // GET SELECTED ITEM VIEW
            TextView listGroupSelectedItem = rowView.findViewById(R.id.tvExpandableGroupTitleSelected);

            // GET ARROW VIEW. DISPLAY THE APPROPIATE ARROW ACCORDING TO DROPDOWN WHEN DROPDOWN EXPANDS/COLLAPSES.
            ImageView listGroupIndicator = rowView.findViewById(R.id.imgExpandableGroupChillIndicator);

            // GET "NO SE ENCONTRARON OBJETOS" LABEL.
            TextView listNoItems = rowView.findViewById(R.id.tvExpandableGroupNoDisponible);

            // Once a type is chosen the header shows its name and hides the arrow; the
            // not-available label keeps whatever visibility it last had.
            if (selectedName != null) {
                listGroupSelectedItem.setText(selectedName);
                listGroupSelectedItem.setVisibility(View.VISIBLE);
                listGroupIndicator.setVisibility(View.GONE);
            } else {
                listGroupSelectedItem.setVisibility(View.GONE);

                // With no selection, an arrow matching the expanded state is shown when types
                // exist; otherwise the not-available label is shown.
                if (items.size() > 0) {
                    listNoItems.setVisibility(View.GONE);
                    listGroupIndicator.setVisibility(View.VISIBLE);

                    if (isExpanded) {
                        listGroupIndicator.setImageDrawable(ContextCompat
                                .getDrawable(context, R.drawable.ic_expand_less));
                    } else {
                        listGroupIndicator.setImageDrawable(ContextCompat
                                .getDrawable(context, R.drawable.ic_expand_more));
                    }
                } else {
                    listGroupIndicator.setVisibility(View.GONE);
                    listNoItems.setVisibility(View.VISIBLE);
                }
            }

            return rowView;
        }

        /**
         * Ids are plain positions, so they are reported as not stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
