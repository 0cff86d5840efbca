/*
 * Lets the user build alert and schedule entries for a sensor passed in the intent, using only
 * in-memory views. The options menu adds titled ExpandableCardViews or toggles a delete mode that
 * shows each card's delete icon. A click on an icon removes its card. A list keeps the cards in
 * order so the icons can be toggled, and a map from each icon to its card lets a click find the
 * card. The nested schedule activity adds a ScheduleView for each menu selection, removes one when
 * its delete button is clicked, and its save button only shows a toast.
 */
package com.talvalio.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.view.ExpandableCardView;
import com.talvalio.mobile.android.view.ScheduleView;

import java.util.ArrayList;
import java.util.HashMap;

public class SensorAlertSettingsActivity extends Activity implements View.OnClickListener{
    /**
     * When true, adding cards is refused, the icons are shown, and the menu item offers to hide
     * them.
     */
    private boolean del_mode = false;
    private LinearLayout layout_alert ;
    private Sensor sensor ;
    /**
     * Cards in the order they were added, walked when delete mode is toggled.
     */
    private final ArrayList<ExpandableCardView> expandableCardViewArrayList = new ArrayList<>();
    /**
     * Maps each card's icon view to its card, so a click can find which card to remove.
     */
    private final HashMap<View, ExpandableCardView> iconViewHashMap = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((R.layout.activity_sensor_alert));
        layout_alert = (LinearLayout)findViewById(R.id.layout_sensor_alert);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Adding a card calls sensor.getType(), so the intent must carry a Sensor under
            // "Sensor".
            sensor = (Sensor) extras.getSerializable("Sensor");
            Log.d("EEEEE", "Sensor Type>>" + sensor.getType());
        }
    }
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_sensoralert, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_deleteshow);

        String show = this.getResources().getString(R.string.menu_alertsettings_deleteiconshow);
        String gone = this.getResources().getString(R.string.menu_alertsettings_deleteicongone);
        // The item title shows the action that will switch the mode, chosen from the current
        // del_mode.
        menuItem.setTitle(del_mode ? gone : show);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_addalarm:
                if (!del_mode) {
                    // The number follows the current card count, not a running counter. With cards
                    // 1 to 3 and card 1 deleted, the next card is titled 3 again.
                    String newTitle = "警示"+(expandableCardViewArrayList.size()+1);
                    ExpandableCardView cardView = new ExpandableCardView(this,newTitle);
                    Log.d("EEEEE", "EnableVis>>" + Constants.getInstance().getEnableType(sensor.getType()));
                    // Which parts of the card can be enabled depends on the sensor's type, as
                    // looked up in Constants.
                    cardView.setEnableVisibility(Constants.getInstance().getEnableType(sensor.getType()));
                    cardView.getIcon().setOnClickListener(this);
                    // The icon is registered as a map key before the card is shown, so a later
                    // click on it can find the card.
                    iconViewHashMap.put(cardView.getIcon(), cardView);
                    expandableCardViewArrayList.add(cardView);
                    layout_alert.addView(cardView);
                }
                else
                    Toast.makeText(getApplicationContext(),"Please End Delete Mode", Toast.LENGTH_SHORT).show();
            break;
            case R.id.menu_deleteshow:{
                // This flips the mode, then retitles the tapped item directly and updates the icon
                // on every existing card.
                del_mode = !del_mode;
                String show = this.getResources().getString(R.string.menu_alertsettings_deleteiconshow);
                String gone = this.getResources().getString(R.string.menu_alertsettings_deleteicongone);
                item.setTitle(del_mode ? gone : show);
                for(ExpandableCardView view : expandableCardViewArrayList){
                    view.setIconVisbility(del_mode);
                }
            }
            break;
            default:;
        }
        // super is called for every item, whether or not it was handled above.
        return super.onMenuItemSelected(featureId, item);
    }
    @Override
    public void onClick(View v) {
            // Only card icons use this listener, so v is a map key. The map entry is removed last
            // because the first two steps look the card up through it.
            expandableCardViewArrayList.remove(iconViewHashMap.get(v));
            layout_alert.removeView(iconViewHashMap.get(v));
            iconViewHashMap.remove(v);

    }

    /**
     * Builds schedule rows for a sensor. The rows exist only as views, and saving shows a toast.
     */
    public static class SensorSchduleActivity extends Activity implements View.OnClickListener{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView((R.layout.activity_sensor_schedule));
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                // The sensor is stored only when extras are present.
                sensor = (Sensor) extras.getSerializable("Sensor");
            }
            initview();
        }

        private Button button_save;
        private LinearLayout layout_sensor_schedule;
        private Sensor sensor = null;
        private ArrayList<ScheduleView> scheduleViewArrayList = new ArrayList<>();
        private HashMap<View, ScheduleView> scheduleViewHashMap = new HashMap<>();
        private void initview(){
            layout_sensor_schedule = (LinearLayout)findViewById(R.id.layout_sensor_schedule);
            button_save = (Button)findViewById(R.id.button_setschedule);
            button_save.setOnClickListener(this);
        }

        public boolean onCreateOptionsMenu(Menu menu){
            super.onCreateOptionsMenu(menu);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_sensorschedule, menu);

            return true;
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {

            // Any menu item adds a row, since the item id is not checked.
            ScheduleView scheduleView = new ScheduleView(this);
            scheduleView.getDelBtn().setOnClickListener(this);
            // Each row's delete button is mapped to its row so onClick can find the row to remove.
            scheduleViewHashMap.put(scheduleView.getDelBtn(), scheduleView);
            layout_sensor_schedule.addView(scheduleView);
            scheduleViewArrayList.add(scheduleView);
            return super.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.button_setschedule:
                {
                    postSensorScheduleAsyk();
                };break;
                case R.id.imgbtn_del:
                {
                    // Removes the row whose delete button was clicked, found through the map.
                    layout_sensor_schedule.removeView(scheduleViewHashMap.get(v));
                    scheduleViewHashMap.remove(v);
                }
                default:;
            }

        }

        private void postSensorScheduleAsyk(){
            // Saving only shows a toast, and no row data is read or sent.
            Toast.makeText(getApplicationContext(),"PostSchedule", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
