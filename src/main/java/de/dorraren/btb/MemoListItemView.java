/*
 * Row view for a memo item with playback controls: it inflates listitem_memo, shows the memo's
 * display text and forwards clicks on its play, pause and stop/delete icons to a Callbacks
 * listener. Each callback receives this view, so the listener can reach the memo through
 * getTBMemoItem. The view never changes its play state by itself; the listener sets it through
 * SetPlayState, which swaps the third icon between stop and delete and shows pause only while
 * playing or paused. onClick reads that same state to decide whether the third icon means stop or
 * delete.
 */
package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MemoListItemView extends LinearLayout implements View.OnClickListener
{
	private ImageView imageViewPlay;
	private ImageView imageViewStopPlayingDelete; //During play: stop playing button. Otherwise: delete item button
	private ImageView imageViewPause;
	private TextView tvStopPlayingDelete;
	private TextView tvPause;
	private Callbacks mCallbacks;
	/**
	 * Starts as Stopped, matching the hidden pause controls set in the constructor.
	 */
	private Status    mPlayState;
	
	public enum Status
	{
		Playing,
		Paused,
		Stopped
	};
	
	/**
	 * Every method receives the row view that was clicked.
	 */
	public interface Callbacks 
	{
		void onPlayClicked(View clickedView);
		void onPauseClicked(View clickedView);
		void onStopClicked(View clickedView);
		void onDeleteClicked(View clickedView);
	}
	/**
	 * No-op listener used before a real one is set and after a null one is passed, so clicks never
	 * need a null check.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks()
	{
		public void onPlayClicked(View clickedView){}
		public void onPauseClicked(View clickedView){}
		public void onStopClicked(View clickedView){}
		public void onDeleteClicked(View clickedView){}
	};
	
	private TBMemoListe.TBMemoItem mTBMemoItem;
	private TextView tvMemoText;

	public MemoListItemView(Context context)
	{
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listitem_memo, null);

		imageViewPlay = (ImageView) view.findViewById(R.id.listitem_memo_image_play);
		tvMemoText = (TextView) view.findViewById(R.id.listitem_memo_text);
		imageViewPause = (ImageView) view.findViewById(R.id.listItem_memo_image_pauseplaying);
		imageViewStopPlayingDelete = (ImageView) view.findViewById(R.id.listItem_memo_image_stopplaying_memodelete);
		tvPause = (TextView) view.findViewById(R.id.listItem_memo_text_pauseplaying);
		tvStopPlayingDelete = (TextView) view.findViewById(R.id.listItem_memo_text_stopplaying_memodelete);

		mPlayState = MemoListItemView.Status.Stopped;
		imageViewPlay.setOnClickListener(this);
		imageViewPause.setOnClickListener(this);
		imageViewStopPlayingDelete.setOnClickListener(this);

		// Pause is hidden at first because a new row is in the Stopped state.
		imageViewPause.setVisibility(View.INVISIBLE);
		tvPause.setVisibility(View.INVISIBLE);
		mCallbacks = sDummyCallbacks;
		
		addView(view);
	}
	
	public void SetCallbacksListener(Callbacks cb)
	{
		// Null restores the no-op listener.
		mCallbacks = (cb != null ? cb : sDummyCallbacks);
	}
	
	public void setTBMemoItem(TBMemoListe.TBMemoItem memo)
	{
		mTBMemoItem = memo;
		// A null memo is stored but leaves the previous text shown.
		if (memo!=null)
			tvMemoText.setText(mTBMemoItem.getDisplayText());
	}

	public TBMemoListe.TBMemoItem getTBMemoItem()
	{
		return mTBMemoItem;
	}

	public void SetPlayState(Status playState)
	{
		mPlayState = playState;
		// Playing and Paused share one look: the stop icon and label and a visible pause control;
		// Stopped shows the delete icon and hides pause.
		if (mPlayState == Status.Playing || mPlayState == Status.Paused)
    	{
    		//replace delete button image with "stop playing" button image
			imageViewStopPlayingDelete.setImageResource(R.drawable.ic_action_memo_stop_playing);
			tvStopPlayingDelete.setText(R.string.content_description_memo_stop);
			imageViewPause.setVisibility(View.VISIBLE);
			tvPause.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		imageViewStopPlayingDelete.setImageResource(R.drawable.ic_action_delete);
			tvStopPlayingDelete.setText(R.string.content_description_delete);
			imageViewPause.setVisibility(View.INVISIBLE);
			tvPause.setVisibility(View.INVISIBLE);
    	}
	}
	
	public void onClick(View v) 
	{
		// Clicks are told apart by view id, since all three icons share this listener.
		if (v.getId() == R.id.listItem_memo_image_stopplaying_memodelete)
		{
            //while playing or paused it is the "stop playing"-button, otherwise the "Delete"-Button
			if (mPlayState == Status.Playing || mPlayState == Status.Paused)
				mCallbacks.onStopClicked(this);
			else
                mCallbacks.onDeleteClicked(this);
		}
		else if (v.getId() == R.id.listitem_memo_image_play)
			mCallbacks.onPlayClicked(this);
		else if (v.getId() == R.id.listItem_memo_image_pauseplaying)
			mCallbacks.onPauseClicked(this);
	}
}
