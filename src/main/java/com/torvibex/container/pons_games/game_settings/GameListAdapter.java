/*
 * Adapter that shows the game names as a list and reuses recycled cells. On tablets it enlarges
 * the text, margins and status icon, and when the current product is locked it marks every game
 * after the first with a lock icon.
 */
package com.torvibex.container.pons_games.game_settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;

public class GameListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<String> gameNames;


    GameListAdapter(Context context, ArrayList<String> gameNames) {
        this.context = context;
        this.gameNames =gameNames;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public String getGameName(int position){
        return gameNames.get(position);
    }

    @Override
    public int getCount() {
        return gameNames.size();
    }

    @Override
    public Object getItem(int position) {
        return getGameName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

   @Override
    public View getView(int position, View convertView, ViewGroup parent) {

       // A cell is inflated only when no recycled view is given; the name and sizing below are
       // reapplied to recycled cells as well.
       if (convertView == null) {
           convertView = inflater.inflate(R.layout.settings_games_change_cell, parent, false);
       }

        TextView game_name = (TextView) convertView.findViewById(R.id.game_name);
        game_name.setText(gameNames.get(position));
       LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.game_name).getLayoutParams();
       LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams)convertView.findViewById(R.id.game_status).getLayoutParams();

       // setTextSize takes scaled pixels here: 25 on tablets and 15 otherwise. Only tablets get
       // the dimension-based margins and lock icon size.
       if(DeviceUtils2.isTablet()) {
           ((TextView) convertView.findViewById(R.id.game_name)).setTextSize(25);
           params.topMargin = (int) context.getResources().getDimension(R.dimen.games_padding);
           params.bottomMargin = (int) context.getResources().getDimension(R.dimen.games_padding);
           iconParams.width = (int) context.getResources().getDimension(R.dimen.games_lock_icon_size);
           iconParams.height = (int) context.getResources().getDimension(R.dimen.games_lock_icon_size);
       } else{
           ((TextView)convertView.findViewById(R.id.game_name)).setTextSize(15);
       }
        // With a locked product the first game stays usable and has its status background cleared,
        // while every other row shows the lock icon. When the product is not locked, the status
        // background is left as the layout sets it.
        if (LaunchApplication.getCurrentProduct().isLocked()) {
            if (position == 0) {
                convertView.findViewById(R.id.game_status).setBackgroundResource(0);
            } else
                convertView.findViewById(R.id.game_status).setBackgroundResource(R.drawable.icon_lock);

        }
        return convertView;

   }
}
