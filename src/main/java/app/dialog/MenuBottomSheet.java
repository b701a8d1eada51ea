package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.MenuOption;

import app.menu.MenuItemAdapter;

import app.util.ScreenTools;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class MenuBottomSheet extends BottomSheetDialogFragment {

    MenuItemAdapter adapter;

    MenuItemListener listener;

    public interface MenuItemListener {
        void onItemClick(View view, int position);
    }

    /**
     * The three lists in the arguments are parallel, with entry i of each forming one item. They
     * must have equal length, which newInstance ensures.
     */
    private void setupMenuList(View view) {

        //extraemos los datos de la lista del bundle
        ArrayList<Integer> itemIds = getArguments().getIntegerArrayList("menu_ids");
        ArrayList<String> itemTitles = getArguments().getStringArrayList("menu_titles");
        ArrayList<Integer> itemDrawables = getArguments().getIntegerArrayList("menu_drawables");
        int itemType = getArguments().getInt("mode");

        //Creamos la lista de MenuItem
        List<MenuOption> menuItems = new ArrayList<>();
        for (int i = 0; i < itemIds.size(); i++) {
            menuItems.add(new MenuOption(itemIds.get(i), itemTitles.get(i), itemDrawables.get(i)));
        }

        //Seteamos el modo de visualización del listview
        RecyclerView listView = view.findViewById(R.id.lstMenuDocumento);
        // Mode 562 selects the grid layout; any other value gives a vertical list.
        if (itemType == 562) {
            adapter = new MenuItemAdapter(requireContext(), menuItems, R.layout.listitem_menu_grid);

            // Starts from 5 columns when getScreenSizeClass returns 22, otherwise from 3.
            int spans = ScreenTools.getScreenSizeClass(requireActivity()) == 22 ? 5 : 3;

            //Buscamos el número de columnas que mejor ajusta a la lista
            int cols = spans;
            // Lowers the column count until it divides the item count evenly. If no count down to
            // 2 does, the starting count is kept. For example, 8 items from 3 give 2 columns, 7
            // items from 5 stay at 5, and 0 items keep the start.
            while (adapter.getCount() % cols != 0 && --cols > 1) {
            }
            spans = cols != 1 ? cols : spans;

            listView.setAdapter(adapter);
            listView.setLayoutManager(new GridLayoutManager(requireContext(), spans));
        } else {
            adapter = new MenuItemAdapter(requireContext(), menuItems, R.layout.listitem_menu_list);
            listView.setAdapter(adapter);
            listView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        }

        //Asignamos el OnItemClickListener a la listview si se le ha pasado uno
        if (listener != null) {
            adapter.setOnItemClickListener(new MenuItemAdapter.OnMenuItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // dismiss() runs before the listener is called.
                    dismiss();
                    listener.onItemClick(view, position);
                }
            });
        }
    }

    /**
     * The items are split into parallel lists so they can travel in the Bundle. itemType is stored
     * as mode.
     */
    public static MenuBottomSheet newInstance(List<MenuOption> items, int itemType) {

        //Creamos el fragment del bottom sheet
        MenuBottomSheet fragment = new MenuBottomSheet();

        //Creamos los datos necesarios para pasarlos al bundle
        ArrayList<Integer> itemIds = new ArrayList<>();
        ArrayList<String> itemTitles = new ArrayList<>();
        ArrayList<Integer> itemDrawables = new ArrayList<>();

        //Extraemos los datos de la lista y se los pasamos a las listas del bundle
        for (int i = 0; i < items.size(); i++) {
            itemIds.add(items.get(i).getId());
            itemTitles.add(items.get(i).getTitle());
            itemDrawables.add(items.get(i).getIconRes());
        }

        //Creamos el bundle y le pasamos las listas extraidas de la lista
        Bundle args = new Bundle();
        args.putIntegerArrayList("menu_ids", itemIds);
        args.putStringArrayList("menu_titles", itemTitles);
        args.putIntegerArrayList("menu_drawables", itemDrawables);
        args.putInt("mode", itemType);

        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before the view exists. The bottom sheet view is only looked up once the
        // dialog is shown, and is then given STATE_EXPANDED.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        View v = inflater.inflate(R.layout.bottomsheetdialog_menuitembar, container, false);

        //Asignamos el listado a la listview
        setupMenuList(v);

        return v;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
