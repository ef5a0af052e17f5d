/*
 * Lists a photo list as one row per photo after the fixed views of layout listview_fotos, and lets
 * the user select rows, add photos from the camera or the gallery, and delete them after
 * confirmation. fotoViews mirrors the photo rows in rootView, which start at child position
 * rootIndex. Adding spans an activity result: clicking add creates the photo entry, remembers its
 * id in mNewFotoId and starts the camera, and the activity later calls AddNewCameraFoto; picking
 * from the gallery ends in AddGalleryFoto with the chosen Uri. Both add paths start only if the
 * hosting activity implements InterfaceCameraActivity.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import de.dorraren.btb.helper.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FotoListView extends LinearLayout implements View.OnClickListener, FotoListItemView.Callbacks, DialogInterface.OnClickListener {

    public interface OnClickItemListener {
        void OnClickItem(FotoListItemView view);
    }

    public interface InterfaceCameraActivity {
        void beforeAddNewFoto();
        void setCameraDestinationView(FotoListView fotoListView);
    }

    private OnClickItemListener mObjectOnClickItemListener;
    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        mObjectOnClickItemListener = onClickItemListener;
    }

    private LinearLayout rootView;
    private Activity mActivity;
    private List<FotoListItemView> fotoViews = new ArrayList<>();
    /**
     * Count of rootView children that come from the layout, which is also the child position of
     * the first photo row.
     */
    private int rootIndex;
    private TBFotoListe mFotoListe;
    private FotoListItemView mFotoListItemViewDelete;
    private View selectedView;

    /**
     * Id of the photo most recently created by an add path; AddNewFoto looks it up to insert its
     * row.
     */
    private String mNewFotoId = "";
    private ImageView imageViewAddFoto;
    private ImageView imageViewGallery;


    public FotoListView(Activity activity, ViewGroup parent) {
        super(activity);

        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        rootView = (LinearLayout)inflater.inflate(R.layout.listview_fotos, null);

        rootIndex = 0;
        addView(rootView);

        imageViewAddFoto = (ImageView) rootView.findViewById(R.id.listview_fotos_image_AddFoto);
        imageViewAddFoto.setOnClickListener(this);

        imageViewGallery = (ImageView) rootView.findViewById(R.id.listview_fotos_image);
        imageViewGallery.setOnClickListener(this);

        selectedView = null;

        // The view inserts itself as the parent's first child.
        parent.addView(this, 0);
        updateViewLayout(rootView, getLayoutParams());
    }

    public TBFotoListe getTBFotoListe() {
        return mFotoListe;
    }

    public void setTBFotoListe(TBFotoListe liste) {
        mFotoListe = liste;
        initListView();
    }

    private void initListView() {
        clear();

        if( mFotoListe != null ) {

            // Counted after clear, so only layout children remain. Example: two fixed children
            // give rootIndex 2, and photo 0 becomes child 2.
            rootIndex = rootView.getChildCount();
            for(int i=0; i<mFotoListe.ITEMS.size(); ++i) {
                addFotoListItemView(mFotoListe.ITEMS.get(i), -1);
            }
        }

        updateViewLayout(rootView, getLayoutParams());
    }

    /**
     * A negative index appends to both fotoViews and rootView; otherwise the row goes to index i
     * in fotoViews and child rootIndex + i in rootView, keeping the two aligned. A null item
     * returns null and adds nothing.
     */
    private FotoListItemView addFotoListItemView(TBFotoListe.TBFotoItem item, int iIndexInsert) {
        FotoListItemView view = null;

        if( item != null ) {
            view = new FotoListItemView(mActivity);
            view.setTBFotoItem(item);

            if( iIndexInsert >= 0 ) {
                fotoViews.add(iIndexInsert, view);
                rootView.addView(view, rootIndex + iIndexInsert);
            }
            else {
                fotoViews.add(view);
                rootView.addView(view);
            }

            // Row clicks come back to onClick for selection; delete icon clicks come back through
            // onDeleteClicked.
            view.setOnClickListener(this);
            view.SetCallbacksListener(this);
        }

        return view;
    }


    public void SelectViewItemByFotoId(String fotoId) {
        FotoListItemView view = getViewByFotoId(fotoId);
        if( view != null) {
            setViewSelected(view);
        }
    }

    private FotoListItemView getViewByFotoId(String fotoId) {
        FotoListItemView viewResult = null;
        // Searches from the last row and compares ids ignoring case; returns null if no row
        // matches.
        for(int i=fotoViews.size()-1; i>=0; --i) {
            if( fotoViews.get(i).getTBFotoItem().getId().equalsIgnoreCase(fotoId)) {
                viewResult = fotoViews.get(i);
                break;
            }
        }
        return viewResult;
    }


    public void clear() {
        // Removes from the end so the remaining indexes stay valid during removal; layout children
        // are not touched.
        for(int i=fotoViews.size()-1; i>=0; --i) {
            rootView.removeView(fotoViews.get(i));
            fotoViews.remove(i);
        }
    }

    public void onClick(View view) {
        // A row click selects the row before telling the item listener; gallery and add clicks
        // need the activity to implement InterfaceCameraActivity and do nothing otherwise.
        if( view instanceof FotoListItemView) {
            setViewSelected(view);
            if( mObjectOnClickItemListener != null ) {
                mObjectOnClickItemListener.OnClickItem((FotoListItemView)view);
            }
        }
        else if(view.getId() == imageViewGallery.getId() ) {
            if( mActivity != null && mActivity instanceof InterfaceCameraActivity ) {
                ((InterfaceCameraActivity)mActivity).setCameraDestinationView(this);
                OpenGallery();
            }
        }
        else if(view.getId() == imageViewAddFoto.getId() ) {
            if( mActivity != null && mActivity instanceof InterfaceCameraActivity ) {
                ((InterfaceCameraActivity) mActivity).beforeAddNewFoto();

                // The photo entry and its file name exist before the camera runs; the camera
                // writes into that file through a FileProvider Uri, and the row appears only when
                // AddNewCameraFoto is called.
                TBFotoListe.TBFotoItem fotoItem = mFotoListe.addNewFoto(0);
                if( fotoItem != null) {
                    mNewFotoId = fotoItem.getId();

                    // neues Foto anzeigen lassen
                    ((InterfaceCameraActivity)mActivity).setCameraDestinationView(this);

                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity gives null when no app handles image capture, and then no
                    // camera is started.
                    if( intentCamera.resolveActivity(mActivity.getPackageManager()) != null ) {
                        Uri uri = FileProvider.getUriForFile(mActivity, "de.dorraren.btb.provider", new File(fotoItem.getFullFilename()));
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        try {
                            mActivity.startActivityForResult(intentCamera, BTBConstants.FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE);
                        }
                        catch(Exception ex) {
                            // Without a camera the new photo gets no picture, so its entry goes.
                            mFotoListe.DeleteTBFotoItem(fotoItem);
                        }
                    }
                }
            }
        }
    }

    private void OpenGallery() {
        Intent pictureActionIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        mActivity.startActivityForResult(pictureActionIntent, BTBConstants.FOTO_LISTVIEW_PICK_IMAGE);
    }

    public void AddGalleryFoto(Uri imageUri) {
        // Same order as the camera path: create the entry, copy the picked file to its file name,
        // and add the row only after the copy succeeds.
        TBFotoListe.TBFotoItem fotoItem = mFotoListe.addNewFoto(0);
        if( fotoItem != null) {
            mNewFotoId = fotoItem.getId();

            String sSourcePath = FileHelper.getRealPathFromURI(mActivity, imageUri);
            String sDestPath = fotoItem.getFullFilename();

            try {
                FileHelper.copyFile(sSourcePath, sDestPath);
                AddNewFoto();
            } catch (IOException e) {
                e.printStackTrace();
                // Without the copied picture the new photo's entry goes again.
                mFotoListe.DeleteTBFotoItem(fotoItem);
            }
        }
    }

    private void AddNewFoto() {
        // Erster Schritte Liste erweitern
        if( mNewFotoId != null && mNewFotoId.length() > 0) {
            // Without a pending id, or when the id is no longer in the list, no row is added.
            TBFotoListe.TBFotoItem fotoItem = mFotoListe.ITEM_MAP.get(mNewFotoId);
            if( fotoItem != null ) {
                // Inserts at the photo's index in the list, so the row's position matches the
                // photo's, then selects the new row.
                FotoListItemView view = addFotoListItemView(fotoItem, mFotoListe.indexOf(fotoItem));
                if( view!= null) {
                    setViewSelected(view);
                }
            }
        }
    }

    public void AddNewCameraFoto() {
        AddNewFoto();
    }

    public void onDeleteClicked(View view) {
        if( view instanceof FotoListItemView) {
            setViewSelected(view);
            // Remembered until the dialog answers; both buttons report to onClick(DialogInterface,
            // int).
            mFotoListItemViewDelete = (FotoListItemView)view;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle(R.string.listitem_foto_delete_msgbox_title);
            alertDialog.setPositiveButton(R.string.listitem_foto_delete_msgbox_OK, this);
            alertDialog.setNegativeButton(R.string.listitem_foto_delete_msgbox_Cancel, this);
            alertDialog.setMessage(R.string.listitem_foto_delete_msgbox_message);
            alertDialog.show();
        }
    }

    /**
     * Keeps at most one view selected by deselecting the previous one first.
     */
    private void setViewSelected(View viewSelected) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        viewSelected.setSelected(true);
        selectedView = viewSelected;
    }

    /**
     * The pending row is cleared first, so a repeated callback does nothing. Any button other than
     * BUTTON_POSITIVE only cancels. The row leaves fotoViews and rootView before the photo is
     * deleted from the list.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mFotoListItemViewDelete != null) {
            FotoListItemView delete = mFotoListItemViewDelete;
            mFotoListItemViewDelete = null;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // löschen bestätigt
                fotoViews.remove(delete);
                rootView.removeView(delete);

                TBFotoListe.TBFotoItem fotoItem = delete.getTBFotoItem();
                if (fotoItem != null) {
                    mFotoListe.DeleteTBFotoItem(fotoItem);
                }
            }
        }
    }
}
