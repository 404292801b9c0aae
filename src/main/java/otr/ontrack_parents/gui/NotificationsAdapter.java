/*
 * Lists notification settings under section titles: String items are titles and Notification items
 * are rows with an on/off switch. The adapter is the click listener for every switch and stores
 * the item's position in the switch's tag. onClick uses that position to find the notification and
 * runs ChangeNotificationStateTask. The task gets the session token, the notification ID and the
 * state to request. The context must be a ConfigNotificationActivity, because onClick passes it to
 * the task with that cast.
 */
package otr.ontrack_parents.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ConfigNotificationActivity;
import otr.ontrack_parents.entities.Notification;
import otr.ontrack_parents.tasks.ChangeNotificationStateTask;
import otr.ontrack_parents.util.OnTrackUserData;

public class NotificationsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds only String titles and Notification items; the type check below sorts them.
     */
    private ArrayList<Object> objects;
    private static final int TYPE_NOTIFICATIONS_TYPE = 0;
    private static final int TYPE_NOTIFICATION = 1;

    public NotificationsAdapter(Context context, ArrayList<Object> objects) {
        this.context = context;
        this.objects = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);

        int type;

        // Any string counts as a section title, whatever its text.
        if (object instanceof String) {
            type = TYPE_NOTIFICATIONS_TYPE;
        } else {
            type = TYPE_NOTIFICATION;
        }


        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two types above, so recycled views always carry the holder for their own
        // type.
        return 2;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Object object = objects.get(i);
        int rowType = getItemViewType(i);

        if (rowType == TYPE_NOTIFICATIONS_TYPE) {
            ViewHolderNotificationType viewHolderNotificationType;

            if (convertView == null) {
                viewHolderNotificationType = new ViewHolderNotificationType();

                convertView = inflater.inflate(R.layout.notification_type_row, viewGroup, false);
                viewHolderNotificationType.tvNotificationType = (TextView)
                        convertView.findViewById(R.id.tv_notification_type);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderNotificationType.tvNotificationType.setTypeface(tf);

                convertView.setTag(viewHolderNotificationType);
            } else {
                viewHolderNotificationType = (ViewHolderNotificationType) convertView.getTag();
            }

            // A title row shows the section string itself.
            viewHolderNotificationType.tvNotificationType.setText((String) objects.get(i));
        } else if (rowType == TYPE_NOTIFICATION) {
            ViewHolderNotification viewHolderNotification;

            if (convertView == null) {
                viewHolderNotification = new ViewHolderNotification();

                convertView = inflater.inflate(R.layout.notification_row, viewGroup, false);
                viewHolderNotification.switchNotification = (Switch)
                        convertView.findViewById(R.id.switch_notification);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderNotification.switchNotification.setTypeface(tf);

                convertView.setTag(viewHolderNotification);
            } else {
                viewHolderNotification = (ViewHolderNotification) convertView.getTag();
            }

            Notification notification = (Notification) objects.get(i);
            viewHolderNotification.switchNotification.setText(notification.getName());
            // The switch shows the stored state each time the row is bound, so a recycled switch
            // never keeps another item's setting.
            viewHolderNotification.switchNotification.setChecked(notification.getState());
            // The padding is in pixels and is set on every bind rather than once at inflation.
            viewHolderNotification.switchNotification.setPadding(20, 20, 0, 20);
            // All switches share this adapter as listener; the tag set next tells their clicks
            // apart.
            viewHolderNotification.switchNotification.setOnClickListener(this);
            // The position goes on the switch itself, while the row view holds the holder, so the
            // two tags never clash. It is reset on each bind so a recycled switch points at its
            // current item.
            viewHolderNotification.switchNotification.setTag(i);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer position set in getView, used as the index into the same list.
        Notification notification = (Notification) objects.get((Integer) view.getTag());
        String notificationId = notification.getID();

        // The cast throws ClassCastException unless the adapter was built with a
        // ConfigNotificationActivity.
        ChangeNotificationStateTask changeNotificationStateTask =
                new ChangeNotificationStateTask((ConfigNotificationActivity) context, notification);

        // Arguments after the endpoint path come as name and value pairs. STATE asks for the
        // opposite of the stored state: stored true sends "0", stored false sends "1". The stored
        // state is not changed here; the task receives the notification object.
        changeNotificationStateTask.execute("ApiNotification/updateConfigurationPushCategoryEvent",
                "TOKEN", OnTrackUserData.getInstance().getSessionToken(),
                "ID", notificationId,
                "STATE", (notification.getState())?("" + 0):("" + 1));
    }

    /**
     * Holds the row's switch, which shows the name and state and receives clicks.
     */
    public static class ViewHolderNotification {
        public Switch switchNotification;
    }

    public static class ViewHolderNotificationType {
        public TextView tvNotificationType;
    }
}
