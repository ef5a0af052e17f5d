/*
 * One row of a photo list: a small picture, the photo's gallery text and a delete icon, inflated
 * from layout listitem_foto and wrapped in this LinearLayout. A click on the delete icon goes to
 * the registered Callbacks with the row itself, so the receiver can read the photo through
 * getTBFotoItem.
 */
package de.dorraren.btb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FotoListItemView extends LinearLayout implements View.OnClickListener {

    public interface Callbacks {
        void onDeleteClicked(View view);
    }

    private ImageView imageViewPic;
    private TextView tvFotoText;
    private ImageView imageViewDelete;

    private TBFotoListe.TBFotoItem mTBFotoItem;

    /**
     * No-op listener used instead of null, so onClick can call mCallbacks without a check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onDeleteClicked(View view) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;


    public FotoListItemView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listitem_foto, null);

        imageViewPic = (ImageView) view.findViewById(R.id.listitem_foto_image);
        tvFotoText = (TextView) view.findViewById(R.id.listitem_foto_text);
        imageViewDelete = (ImageView) view.findViewById(R.id.listItem_foto_image_delete);
        imageViewDelete.setOnClickListener(this);

        mCallbacks = sDummyCallbacks;

        addView(view);
    }

    public void SetCallbacksListener(Callbacks callbacksListener) {
        if( callbacksListener != null) {
            mCallbacks = callbacksListener;
        }
        else {
            mCallbacks = sDummyCallbacks;
        }
    }

    /**
     * A null item clears the reference but leaves the previous picture and text in place.
     */
    public void setTBFotoItem(TBFotoListe.TBFotoItem item) {
        mTBFotoItem = item;
        if( mTBFotoItem != null) {
            Bitmap bitmap = item.getBitmap(32);
            imageViewPic.setImageBitmap(bitmap);
            tvFotoText.setText(mTBFotoItem.getGalleryText());
        }
    }

    public TBFotoListe.TBFotoItem getTBFotoItem() {
        return mTBFotoItem;
    }

    public void onClick(View view) {
        if( view.getId() == R.id.listItem_foto_image_delete) {
            mCallbacks.onDeleteClicked(this);
        }
    }
}
