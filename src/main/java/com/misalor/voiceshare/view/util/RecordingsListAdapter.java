/*
 * Binds each Recording to a list row showing its title, formatted date, gift icon and waveform,
 * and keeps at most one row expanded to show its detail controls. The expanded row is tracked
 * twice: selectedItem holds the recording, seeded from the DataProvider's active recording, and
 * selectedItemView holds the row view currently showing it. Both getView and onItemClick update
 * these fields, and onItemClick also writes the choice back to the DataProvider. Touches on the
 * row's action images go through a ButtonTouchListener built with this adapter, and onClick
 * dispatches them by view id. Player callbacks swap the play and stop icon on the selected row.
 */
package com.misalor.voiceshare.view.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.RecordingsPlayer;
import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.RecordingsActivity;
import com.misalor.voiceshare.view.SharedTasks;
import com.misalor.voiceshare.view.VoiceShareDialog;
import com.misalor.voiceshare.view.WaveDisplayView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class RecordingsListAdapter extends ArrayAdapter<Recording> implements AdapterView.OnItemClickListener, View.OnClickListener, RecordingsPlayer.OnPlayerListener
{
    private static final int LAYOUT_RESOURCE = R.layout.recordinglistitem;
    private static final int TEXTVIEW_RESOURCE = R.id.recording_title_text;

    private static final String TAG = RecordingsListAdapter.class.getSimpleName();

    /**
     * Row view currently showing the selected recording; set by getView and onItemClick and read
     * by the player callbacks.
     */
    private View selectedItemView = null;
    private Recording selectedItem = null;

    private RecordingsActivity parent;
    private ButtonTouchListener buttonTouchListener;
    private SimpleDateFormat dateFormat;
    private int maxAmplitude;
    private OnCustomClickListener callbackToActivity;
    private SharedTasks sharedTasks;

    public RecordingsListAdapter(RecordingsActivity parent, List<Recording> objects, ListView listView)
    {
        // ArrayAdapter inflates the row layout and writes the item's toString into the title view;
        // getView then overwrites that text with the real title.
        super(parent, LAYOUT_RESOURCE, TEXTVIEW_RESOURCE, objects);
        this.parent = parent;
        buttonTouchListener = new ButtonTouchListener(parent.getResources().getInteger(R.integer.recording_list_button_padding), this);
        dateFormat = new SimpleDateFormat(parent.getString(R.string.recording_list_date_format));
        listView.setOnItemClickListener(this);

        // Restoring the selection from the active recording keeps the same row expanded after the
        // adapter is rebuilt.
        selectedItem = DataProvider.getInstance(getContext()).getActiveRecording();
        maxAmplitude = parent.getResources().getInteger(R.integer.max_amplitude);

        callbackToActivity = parent;

        sharedTasks = new SharedTasks(parent, parent.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The superclass either inflates a new row or reuses convertView, so a missing tag marks a
        // freshly inflated view.
        View v = super.getView(position, convertView, parent);
        ViewHolder holder;

        // Only new views get a holder and touch listeners, so each view is set up once however
        // often it is recycled.
        if(v.getTag() != null)
        {
            holder = (ViewHolder)v.getTag();
        }
        else
        {
            holder = new ViewHolder();
            v.setTag(holder);

            holder.titleText = (TextView) v.findViewById(R.id.recording_title_text);
            holder.datetimeText = (TextView) v.findViewById(R.id.recording_date_text);
            holder.playImage = (ImageView) v.findViewById(R.id.recording_play_image);
            holder.deleteImage = v.findViewById(R.id.recording_delete_image);
            holder.giftImage = (ImageView) v.findViewById(R.id.recording_gift_image);
            holder.shareImage = v.findViewById(R.id.recording_share_image);
            holder.waveView = (WaveDisplayView) v.findViewById(R.id.recording_waveDisplayView);
            holder.detailView = v.findViewById(R.id.recording_detail);

            holder.playImage.setOnTouchListener(buttonTouchListener);
            holder.deleteImage.setOnTouchListener(buttonTouchListener);
            holder.giftImage.setOnTouchListener(buttonTouchListener);
            holder.shareImage.setOnTouchListener(buttonTouchListener);
        }

        Recording r = getItem(position);
        // The gift lookup can return null, which selects the fallback image below.
        Gift gift = GiftStore.getInstance(getContext()).getGift(r.getGiftid());

        holder.recording = r;
        holder.titleText.setText(r.getTitle());
        holder.datetimeText.setText(dateFormat.format(r.getDateTime()));
        holder.giftImage.setImageResource(gift != null ? gift.getImageResource() : R.drawable.gift_undefinedgift);
        holder.waveView.setRecording(r.getAmplitudes(), maxAmplitude);

        // Matching is by id rather than by reference because selectedItem may be a different
        // instance loaded from the DataProvider. The else branch is required because a recycled
        // view may still be expanded from an earlier position.
        if(selectedItem != null && r.getId() == selectedItem.getId())
        {
            holder.detailView.setVisibility(View.VISIBLE);
            // Keeps selectedItemView pointing at whichever view now shows the selected recording
            // after recycling.
            selectedItemView = v;
        }
        else
        {
            holder.detailView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // Before another row expands, playback is stopped and the old row collapsed, so sound
            // never keeps playing for a hidden row. Tapping the already expanded row collapses it
            // and then expands it again.
            if(selectedItemView != null)
            {
                RecordingsPlayer player = RecordingsPlayer.getInstance(getContext());

                if(player.isPlaying())
                {
                    player.stopPlaying();
                }

                ViewHolder vh = (ViewHolder) selectedItemView.getTag();
                vh.detailView.setVisibility(View.GONE);
                selectedItemView = null;
            }

            ViewHolder vh = (ViewHolder) view.getTag();
            vh.detailView.setVisibility(View.VISIBLE);
            selectedItemView = view;
            // The field and the DataProvider are updated together so getView and playRecording
            // refer to the same recording.
            selectedItem = vh.recording;

            DataProvider.getInstance(getContext()).setActiveRecording(vh.recording);
        }
        catch(Throwable thr)
        {
            // Any failure is logged and reported rather than propagated into the list's touch
            // handling.
            UIHelper.logException(thr, TAG);
        }
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            switch(v.getId())
            {
                case R.id.recording_share_image: // sharing is handled by the activity
                    callbackToActivity.onCustomClick(v);
                    break;
                case R.id.recording_gift_image:
                    // The gift choice is delegated to SharedTasks, which was built from the parent
                    // activity.
                    sharedTasks.setRecordingGift();
                    break;
                case R.id.recording_play_image:
                    playRecording();
                    break;
                case R.id.recording_delete_image:
                    deleteRecording();
                    break;
            }
        }
        catch(Throwable thr)
        {
            UIHelper.logException(thr, TAG);
        }
    }

    private void playRecording()
    {
        // The listener is set on every press so the singleton player's callbacks reach this
        // adapter. One button toggles playback: it stops if something is playing, otherwise it
        // plays the active recording. A null active recording does nothing.
        RecordingsPlayer player = RecordingsPlayer.getInstance(parent);
        player.setOnPlayerListener(this);

        if(player.isPlaying())
        {
            player.stopPlaying();
        }
        else
        {
            Recording rec = DataProvider.getInstance(getContext()).getActiveRecording();
            if(rec != null)
            {
                player.playRecording(rec);
            }
        }
    }

    @Override
    public void onPlayingStarted()
    {
        // Swaps the icon on the selected row's holder to show a stop control while playback runs.
        ViewHolder vh = (ViewHolder) selectedItemView.getTag();
        vh.playImage.setImageResource(R.drawable.stop);
    }

    @Override
    public void onPlayingFinished()
    {
        ViewHolder vh = (ViewHolder) selectedItemView.getTag();
        vh.playImage.setImageResource(R.drawable.play);
    }

    private void deleteRecording()
    {
        // Both dialog buttons share one listener that first dismisses the dialog. Only the
        // positive button deletes. It removes the file, then removes the DataProvider entry even
        // when the file removal failed, which is only logged, and finally asks the activity to
        // reload the list.
        final VoiceShareDialog dialog = new VoiceShareDialog(getContext(), R.layout.message_dialog);
        View v = dialog.getView();

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                if(v.getId() == R.id.positive_button)
                {
                    // delete the file
                    File f = new File(UIHelper.getRecordingsFolder(getContext()), selectedItem.getFileName());
                    if(!f.delete())
                    {
                        Log.e(TAG, "Could not delete file " + f.getAbsolutePath());
                    }

                    // remove the recording from the data provider and reload the list
                    DataProvider.getInstance(getContext()).deleteRecording(selectedItem);

                    parent.loadData();
                }
            }
        };

        String txt = getContext().getString(R.string.delete_recording_dialog_text);
        // Inserts the selected recording's title into the localized confirmation template.
        txt = String.format(txt, selectedItem.getTitle());

        ((TextView)v.findViewById(R.id.text)).setText(txt);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.delete_recording_dialog_Title);

        Button pb = (Button)v.findViewById(R.id.positive_button);
        pb.setOnClickListener(listener);
        pb.setText(R.string.delete_recording_positive_button_text);

        Button nb = (Button)v.findViewById(R.id.negative_button);
        nb.setOnClickListener(listener);
        nb.setText(R.string.delete_recording_negative_button_text);

        dialog.show();
    }

    /**
     * Caches the row's child views so they are looked up once per inflated view. It also links the
     * view to the recording it shows, which onItemClick reads.
     */
    private class ViewHolder
    {
        public TextView titleText;
        public TextView datetimeText;
        public ImageView playImage;
        public View deleteImage;
        public View shareImage;
        public ImageView giftImage;
        public WaveDisplayView waveView;
        public View detailView;
        public Recording recording;
    }
}
