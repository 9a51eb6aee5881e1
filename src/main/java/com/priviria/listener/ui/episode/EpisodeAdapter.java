package com.priviria.listener.ui.episode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.priviria.listener.R;
import com.priviria.listener.model.Episode;
import com.priviria.listener.ui.ListenerActivity;

import java.util.ArrayList;

/**
 * Each row is one button with the episode's title (and its description on a second line); a tap
 * asks the activity to download that episode.
 */
public class EpisodeAdapter extends ArrayAdapter<Episode> {
    private final ListenerActivity activity;

    public EpisodeAdapter(ListenerActivity activity, ArrayList<Episode> episodes) {
        super(activity, R.layout.item_episode, episodes);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button button = (Button) super.getView(position, convertView, parent);
        final Episode episode = getItem(position);
        String description = episode.getDescription();
        button.setText(description.isEmpty() ? episode.getTitle() : episode.getTitle() + "\n" + description);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestDownload(episode);
            }
        });
        return button;
    }
}
