package de.dorraren.btb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice memos of one item: a record button and one MemoListItemView per memo. A memo is recorded
 * into the file that TBMemoListe.addNewMemo reserves and played with a MediaPlayer. Changes are
 * reported through Callbacks; the host writes the XML on its next save.
 */
public class MemoListView extends LinearLayout implements View.OnClickListener, MemoListItemView.Callbacks, DialogInterface.OnClickListener, MediaPlayer.OnCompletionListener {

    public interface Callbacks {
        void onMemoListModified(View memoListView);
    }

    /**
     * Placeholder so changes never need a null check. SetCallbacksListener(null) falls back to it.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        public void onMemoListModified(View memoListView) {}
    };

    private Activity mActivity;
    private LinearLayout rootView;
    private List<MemoListItemView> memoViews = new ArrayList<>();
    private int rootIndex;
    private TBMemoListe mMemoListe;
    private Callbacks mCallbacks = sDummyCallbacks;
    private MemoListItemView mMemoListItemViewDelete;
    private View selectedView;

    private ImageView imageViewRecord;
    private TextView textViewRecord;
    private MediaRecorder mRecorder;
    private TBMemoListe.TBMemoItem mRecordItem;
    private MediaPlayer mPlayer;
    private MemoListItemView mPlayView;

    public MemoListView(Activity activity, ViewGroup parent) {
        super(activity);

        mActivity = activity;

        rootView = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.listview_memos, null);
        addView(rootView);

        imageViewRecord = (ImageView) rootView.findViewById(R.id.listview_memos_image_AddMemo);
        imageViewRecord.setOnClickListener(this);
        textViewRecord = (TextView) rootView.findViewById(R.id.listview_memos_text_AddMemo);

        // Inserts itself as the first child of parent.
        parent.addView(this, 0);
    }

    public void SetCallbacksListener(Callbacks cb) {
        mCallbacks = (cb != null ? cb : sDummyCallbacks);
    }

    /**
     * Replaces the memo rows; the fixed children before them (rootIndex) stay.
     */
    public void setTBMemoListe(TBMemoListe liste) {
        mMemoListe = liste;
        for(int i=memoViews.size()-1; i>=0; --i) {
            rootView.removeView(memoViews.remove(i));
        }
        rootIndex = rootView.getChildCount();
        if( mMemoListe != null ) {
            for(int i=0; i<mMemoListe.ITEMS.size(); ++i) {
                addMemoListItemView(mMemoListe.ITEMS.get(i), -1);
            }
        }
    }

    /**
     * A negative index appends.
     */
    private MemoListItemView addMemoListItemView(TBMemoListe.TBMemoItem item, int iIndexInsert) {
        MemoListItemView view = new MemoListItemView(mActivity);
        view.setTBMemoItem(item);
        view.SetCallbacksListener(this);
        if( iIndexInsert >= 0 ) {
            memoViews.add(iIndexInsert, view);
            rootView.addView(view, rootIndex + iIndexInsert);
        }
        else {
            memoViews.add(view);
            rootView.addView(view);
        }
        return view;
    }

    public void SelectViewItemByMemoId(String memoId) {
        for(int i=memoViews.size()-1; i>=0; --i) {
            if( memoViews.get(i).getTBMemoItem().getId().equalsIgnoreCase(memoId)) {
                setViewSelected(memoViews.get(i));
                break;
            }
        }
    }

    /**
     * Keeps exactly one view selected by clearing the previous selection first.
     */
    private void setViewSelected(View viewSelected) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        viewSelected.setSelected(true);
        selectedView = viewSelected;
    }

    // - - - - - - - - Aufnahme - - - - - - - - - - - - - - - - - - - - - - - -

    // Record button: the first tap starts a recording, the second one ends it.
    public void onClick(View view) {
        if (mRecorder != null) {
            stopRecording();
        }
        else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The user taps again once access is granted.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, BTBConstants.MY_PERMISSION_ACCESS_MICROPHONE);
        }
        else {
            stopPlaying();
            // Reserves audio/SprachNotiz_<id>.mp4 and adds the SprachMemo element at the top.
            mRecordItem = mMemoListe.addNewMemo(0);
            if (mRecordItem != null) {
                mRecorder = new MediaRecorder();
                try {
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // The file is created here and handed over open, as MediaRecorder does for a
                    // path; it keeps its own copy of the descriptor after prepare.
                    FileOutputStream file = new FileOutputStream(mRecordItem.getFullFilename());
                    try {
                        mRecorder.setOutputFile(file.getFD());
                        mRecorder.prepare();
                    } finally {
                        file.close();
                    }
                    mRecorder.start();
                    imageViewRecord.setImageResource(R.drawable.ic_action_memo_stop_playing);
                    textViewRecord.setText(R.string.content_description_memo_stop);
                } catch (Exception e) {
                    e.printStackTrace();
                    endRecording(false);
                }
            }
        }
    }

    private void stopRecording() {
        boolean bRecorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was recorded yet; the file is not usable then.
            bRecorded = false;
        }
        endRecording(bRecorded);
    }

    /**
     * A kept memo gets its row at the item's index, so row order matches list order. Otherwise the
     * element and the file are removed again.
     */
    private void endRecording(boolean bKeep) {
        mRecorder.release();
        mRecorder = null;
        imageViewRecord.setImageResource(R.drawable.ic_action_memo_record);
        textViewRecord.setText(R.string.content_description_memo_record);
        if (bKeep) {
            setViewSelected(addMemoListItemView(mRecordItem, mMemoListe.indexOf(mRecordItem)));
            mCallbacks.onMemoListModified(this);
        } else {
            mMemoListe.DeleteTBMemoItem(mRecordItem);
        }
        mRecordItem = null;
    }

    // - - - - - - - - Wiedergabe (MemoListItemView.Callbacks) - - - - - - - -

    public void onPlayClicked(View clickedView) {
        MemoListItemView view = (MemoListItemView) clickedView;
        setViewSelected(view);
        // Only one memo plays at a time.
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(view.getTBMemoItem().getFullFilename());
            mPlayer.prepare();
            mPlayer.setOnCompletionListener(this);
            mPlayer.start();
            mPlayView = view;
            mPlayView.SetPlayState(MemoListItemView.Status.Playing);
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void onPauseClicked(View clickedView) {
        if (mPlayer != null && clickedView == mPlayView) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayView.SetPlayState(MemoListItemView.Status.Paused);
            } else {
                mPlayer.start();
                mPlayView.SetPlayState(MemoListItemView.Status.Playing);
            }
        }
    }

    public void onStopClicked(View clickedView) {
        stopPlaying();
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlaying();
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPlayView.SetPlayState(MemoListItemView.Status.Stopped);
            mPlayView = null;
        }
    }

    // Player and recorder are released when the detail closes.
    @Override
    protected void onDetachedFromWindow() {
        stopPlaying();
        if (mRecorder != null) {
            stopRecording();
        }
        super.onDetachedFromWindow();
    }

    // - - - - - - - - Löschen - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * The row is kept in mMemoListItemViewDelete until the dialog answers. This object handles
     * both dialog buttons.
     */
    public void onDeleteClicked(View clickedView) {
        setViewSelected(clickedView);
        mMemoListItemViewDelete = (MemoListItemView) clickedView;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setTitle(R.string.listitem_memo_delete_msgbox_title);
        alertDialog.setPositiveButton(R.string.listitem_memo_delete_msgbox_OK, this);
        alertDialog.setNegativeButton(R.string.listitem_memo_delete_msgbox_Cancel, this);
        alertDialog.setMessage(R.string.listitem_memo_delete_msgbox_message);
        alertDialog.show();
    }

    /**
     * The pending row is cleared first, so a repeated callback does nothing. Any button other than
     * BUTTON_POSITIVE only cancels. DeleteTBMemoItem removes the element and the audio file.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mMemoListItemViewDelete != null) {
            MemoListItemView delete = mMemoListItemViewDelete;
            mMemoListItemViewDelete = null;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                memoViews.remove(delete);
                rootView.removeView(delete);
                mMemoListe.DeleteTBMemoItem(delete.getTBMemoItem());
                mCallbacks.onMemoListModified(this);
            }
        }
    }
}
