/*
 * One list row for a plan, showing a thumbnail, the name, a display title and a tappable checkbox
 * image. The row is inflated once in the constructor and rebound through setBTBPlanItem whenever
 * the list reuses it. Tapping the checkbox flips the bound plan's selected flag, redraws the box
 * and notifies the registered Callbacks listener, which defaults to a no-op.
 */
package de.dorraren.btb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BTBPlanListItemView extends LinearLayout
        implements View.OnClickListener {

	private ImageView imageViewPic;
	private TextView tvBTBPlanName; 
	private TextView tvBTBPlanText;
        private ImageView imageViewCheck;
	private BTBPlanListe.BTBPlan mBTBPlanItem;

    public interface Callbacks {
        void onCheckedClicked(View v);
    }

    private Callbacks mCallbacks;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onCheckedClicked(View v) {
        }
    };

    public void SetCallbacksListener(Callbacks listener) {
        // Passing null restores the no-op listener, so onClick can call mCallbacks without a
        // check.
        mCallbacks = listener != null ? listener : sDummyCallbacks;
    }


    public BTBPlanListItemView(Context context) {
        super(context);
        // The layout is inflated without a parent and then added as a child, so the row is a
        // LinearLayout wrapping the layout's root.
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_btbplan, null);

        imageViewPic = (ImageView) view.findViewById(R.id.listitem_btbplan_image);
        tvBTBPlanName = (TextView) view.findViewById(R.id.listitem_btbplan_name);
        tvBTBPlanText = (TextView) view.findViewById(R.id.listitem_btbplan_text);
        imageViewCheck = (ImageView)view.findViewById(R.id.listItem_btbplan_image_checkbox);

        // No plan is bound yet, so this always draws the unchecked box.
        UpdateCheckBox();

        imageViewCheck.setOnClickListener(this);

        mCallbacks = sDummyCallbacks;
        addView(view);
    }

    @Override
    public void onClick(View view) {
        // The id check limits the toggle to taps on the checkbox image.
        if (view.getId() == R.id.listItem_btbplan_image_checkbox) {
            if (mBTBPlanItem != null) {
                mBTBPlanItem.setSelected(!mBTBPlanItem.getSelected());
            }
            // Redraws even when no plan is bound, in which case the box shows unchecked.
            UpdateCheckBox();
            mCallbacks.onCheckedClicked(this);
        }
    }

    private void UpdateCheckBox() {
        boolean isChecked = mBTBPlanItem != null && mBTBPlanItem.getSelected();
        if (isChecked) {
            imageViewCheck.setImageResource(R.drawable.ic_action_check_box_checked);
        }
        else {
            imageViewCheck.setImageResource(R.drawable.ic_action_check_box_unchecked);
        }

    }

    public BTBPlanListe.BTBPlan getBTBPlanItem() {
		return mBTBPlanItem;
	}

	public void setBTBPlanItem(BTBPlanListe.BTBPlan planItem) {
		mBTBPlanItem = planItem;

		if (mBTBPlanItem != null) {
			if (imageViewPic != null) {
				// BitmapFactory rounds the sample size down to a power of two, so 40 acts as 32: a
				// 3200 px wide image decodes to 100 px, which is enough for a thumbnail.
				Bitmap bmp = planItem.getPlanImage(40);
				imageViewPic.setImageBitmap(bmp);
			}
			if (tvBTBPlanName != null) {
				tvBTBPlanName.setText(planItem.getName());
			}
			if (tvBTBPlanText != null) {
			    tvBTBPlanText.setText(planItem.getDisplayTitle());
            }
            // The checkbox shows the plan's own flag, so a recycled row keeps the user's tick.
            UpdateCheckBox();
		}
	}

}
