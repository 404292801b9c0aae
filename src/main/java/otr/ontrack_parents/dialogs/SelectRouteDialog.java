/*
 * Lists the active routes and, when one is tapped, makes its trackable and route the current ones
 * in OnTrackAppData, then starts route loading on MainActivity. A tap first highlights the row.
 * The rest runs half a second later on the UI thread and ends by closing the dialog.
 */
package otr.ontrack_parents.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.ActiveRouteAdapter;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;

public class SelectRouteDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView lvActiveRoutes;
    /**
     * Read from OnTrackAppData in the constructor; the adapter shows these entries and onItemClick
     * indexes them by the tapped position.
     */
    private ArrayList<String> activeRoutes;

    public SelectRouteDialog(){
        activeRoutes = OnTrackAppData.getInstance().getActiveRoutes();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_select_route, null);

        builder.setView(dialogView);

        lvActiveRoutes = dialogView.findViewById(R.id.dialog_select_route_active_routes_list);
        lvActiveRoutes.setOnItemClickListener(this);

        lvActiveRoutes.setAdapter(new ActiveRouteAdapter(getActivity(), activeRoutes));

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

        RelativeLayout layout = view.findViewById(R.id.list_row_select_route_layout);

        // Colored at once so the user sees the choice during the 500 ms wait below.
        layout.setBackgroundColor(getActivity().getResources().getColor(R.color.ontrack_blue));

        // Built on the UI thread that calls onItemClick, so the posted runnable also runs there
        // and may use views and the activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // Entries are stored as "trackableID#routeID"
                String trackableID = activeRoutes.get(position).split("#")[0];
                // For the entry "12#7", split gives ["12", "7"]: trackable 12, route 7; only the
                // first two parts are used.
                String routeID = activeRoutes.get(position).split("#")[1];

                Trackable trackable = OnTrackUserData.getInstance().getTrackableByID(trackableID);

                Route route = trackable.getRouteFromId(routeID);

                // The tapped trackable becomes both the current and the profile trackable, and all
                // three values are set before loadRouteDataTask is called.
                OnTrackAppData.getInstance().setCurrentTrackable(trackable);
                OnTrackAppData.getInstance().setCurrentProfileTrackable(trackable);
                OnTrackAppData.getInstance().setCurrentRoute(route);

                ((MainActivity)OnTrackAppData.getInstance().getMainActivity()).loadRouteDataTask(null);

                // The dialog is gone when the user closed it, or tapped another row, in the meantime.
                if (SelectRouteDialog.this.getDialog() != null)
                    SelectRouteDialog.this.getDialog().cancel();
            }

        }, 500);
    }
}
