/*
 * Shows one photo of an item's gallery for editing. onCreate reads item id, item class, project
 * folder, GUID and photo id from the saved state or the arguments, loads the matching owning list
 * and builds the photo list from that item's gallery. onCreateView binds the caption field, the
 * drawable image and the previous/next arrows, then fills them from the current photo. Navigating
 * and onSaveInstanceState call Save first, which writes a changed caption through the owning list
 * and a modified image through the image view. Typed caption changes and image edits reach the
 * host through Callbacks.onFotoModified.
 */
package de.dorraren.btb;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DrawableImageView;

public class FotoDetailFragment extends Fragment implements DrawableImageView.Callbacks, View.OnClickListener {

    /*
        Callback-Interface
     */
    public interface Callbacks {
        // Callback-Ereignisse
        void onFotoModified(boolean bModified);
    }

    /**
     * Host listener for modification events; stays null until set, and every call to it is guarded
     * by a null check.
     */
    private Callbacks mListenerCallbacks;
    /**
     * An object that does not implement Callbacks is ignored and leaves the previous listener in
     * place; only null clears it.
     */
    public void setListenerCallbacks(Object listener)
    {
        if (listener instanceof Callbacks)
        {
            mListenerCallbacks = (Callbacks) listener;
        }
        else if (listener == null){
            mListenerCallbacks = null;
        }
    }

    private EditText editTextFotoText;
    private DrawableImageView imageViewFoto;
    private ImageButton imageButtonNavBefore;
    private ImageButton imageButtonNavNext;
    private TextView textViewNavBefore;
    private TextView textViewNavNext;

    /**
     * Owning lists: onCreate sets at most one of them, and Save saves each one that is non-null
     * after a caption change.
     */
    private TBMangelListe mTBMangelListe;
    private TBVorgangListe mTBVorgangListe;
    private TBProtokollListe mTBProtokollListe;
    private TBOffeneMaengelListe mTBOffeneMaengelListe;
    private TBOffeneAnweisungListe mTBOffeneAnweisungListe;
    private TBVorkommnisListe mTBVorkommnisListe;
    /**
     * Photos of the loaded item's gallery; stays null when no class name matches or the item id is
     * not found, which hides both arrows and makes isEmptyTBFotoListe true.
     */
    private TBFotoListe mTBFotoListe;
    /**
     * Photo currently shown; its id is copied into mInstanceState each time it is shown, so a
     * saved state reopens the same photo.
     */
    private TBFotoListe.TBFotoItem mTBFotoItem;


    BTBInstanceState mInstanceState = new BTBInstanceState();
    /**
     * True while code sets the caption, so the TextWatcher does not report those changes as user
     * edits.
     */
    private boolean bDataSetting = false;

    public FotoDetailFragment() {
        // Gives the state its initial values before onCreate reads a Bundle into it, and keeps
        // them when neither saved state nor arguments exist.
        mInstanceState.Init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence, as it holds the photo shown last; the arguments are only
        // read when the fragment is created anew.
        Bundle arguments = getArguments();
        if( savedInstanceState != null) {
            mInstanceState.fromBundle(savedInstanceState);
        }
        else if( arguments != null ) {
            mInstanceState.fromBundle(arguments);
        }

        String sItemID = mInstanceState.getItemID();
        String sItemClass = mInstanceState.getItemClassName();
        String sFolderProject = mInstanceState.getFolderProjekt();
        String sGUID = mInstanceState.getTBGuid();
        // The stored class name picks the owning list type, compared ignoring case. Each branch
        // loads the whole list from the project folder and GUID, looks the item up by id, and
        // builds the photo list only if that item exists.
        if( sItemClass.equalsIgnoreCase(TBMangelListe.TBMangelItem.class.getName())) {
            mTBMangelListe = new TBMangelListe(sFolderProject, sGUID);
            mTBMangelListe.Load();
            TBMangelListe.TBMangelItem item = mTBMangelListe.ITEM_MAP.get(sItemID);
            if( item != null) {
                mTBFotoListe = new TBFotoListe(item.getElementFotoGalerie(), sFolderProject, sGUID);
            }
        }
        else if( sItemClass.equalsIgnoreCase(TBOffeneMaengelListe.TBOffenerMangelItem.class.getName()) ) {
            mTBOffeneMaengelListe = new TBOffeneMaengelListe(sFolderProject, sGUID);
            mTBOffeneMaengelListe.load();
            TBOffeneMaengelListe.TBOffenerMangelItem item = mTBOffeneMaengelListe.ITEM_MAP.get(sItemID);
            if( item != null) {
                mTBFotoListe = new TBFotoListe(item.getElementFotoGalerie(false), sFolderProject, sGUID);
            }
        }
        else if( sItemClass.equalsIgnoreCase(TBVorgangListe.TBVorgangItem.class.getName())) {
            mTBVorgangListe = new TBVorgangListe(sFolderProject, sGUID);
            mTBVorgangListe.Load();
            TBVorgangListe.TBVorgangItem item = mTBVorgangListe.ITEM_MAP.get(sItemID);
            if( item != null) {
                mTBFotoListe = new TBFotoListe(item.getElementFotoGalerie(), sFolderProject, sGUID);
            }
        }
        else if( sItemClass.equalsIgnoreCase(TBProtokollListe.TBProtokollItem.class.getName()) ) {
            mTBProtokollListe = new TBProtokollListe(sFolderProject, sGUID);
            mTBProtokollListe.load();
            TBProtokollListe.TBProtokollItem tbProtokollItem = mTBProtokollListe.ITEM_MAP.get(sItemID);
            if( tbProtokollItem != null) {
                mTBFotoListe = new TBFotoListe(tbProtokollItem.getElementFotoGalerie(), sFolderProject, sGUID);
            }
        }
        else if( sItemClass.equalsIgnoreCase(TBOffeneAnweisungListe.TBOffeneAnweisungItem.class.getName()) ) {
            mTBOffeneAnweisungListe = new TBOffeneAnweisungListe(sFolderProject, sGUID);
            mTBOffeneAnweisungListe.load();
            TBOffeneAnweisungListe.TBOffeneAnweisungItem item = mTBOffeneAnweisungListe.ITEM_MAP.get(sItemID);
            if( item != null) {
                mTBFotoListe = new TBFotoListe(item.getElementFotoGalerie(false), sFolderProject, sGUID);
            }
        }
        else if( sItemClass.equalsIgnoreCase(TBVorkommnisListe.TBVorkommnisItem.class.getName()) ) {
            mTBVorkommnisListe = new TBVorkommnisListe(sFolderProject, sGUID);
            mTBVorkommnisListe.load();
            TBVorkommnisListe.TBVorkommnisItem tbVorkommnisItem = mTBVorkommnisListe.ITEM_MAP.get(sItemID);
            if( tbVorkommnisItem != null) {
                mTBFotoListe = new TBFotoListe(tbVorkommnisItem.getElementFotoGalerie(), sFolderProject, sGUID);
            }
        }


        if( mTBFotoListe != null) {
            // The photo id from state picks the shown photo; if it is not in the list, mTBFotoItem
            // stays null and nothing is filled in.
            mTBFotoItem = mTBFotoListe.ITEM_MAP.get(mInstanceState.getItemFotoID());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_foto_detail, container, false);

        // bDataSetting is false again when this block ends, so the block runs for each new view;
        // while it runs, the flag keeps the first fill from counting as an edit.
        if( !bDataSetting) {
            bDataSetting = true;

            editTextFotoText = (EditText) rootView.findViewById(R.id.foto_detail_edit_Text);
            imageViewFoto = (DrawableImageView) rootView.findViewById(R.id.foto_detail_image);
            imageButtonNavBefore = (ImageButton) rootView.findViewById(R.id.foto_detail_imageButton_navigate_before);
            imageButtonNavNext = (ImageButton) rootView.findViewById(R.id.foto_detail_imageButton_navigate_next);
            textViewNavBefore = (TextView) rootView.findViewById(R.id.foto_detail_textView_navigate_before);
            textViewNavNext = (TextView) rootView.findViewById(R.id.foto_detail_textView_navigate_next);

            // Fills the views before the TextWatcher is attached.
            setFotoItemDataToView();

            // Event implementieren
            editTextFotoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only typed changes reach the host, because setFotoItemDataToView raises
                    // bDataSetting around its setText.
                    if (mListenerCallbacks != null && !bDataSetting) {
                        mListenerCallbacks.onFotoModified(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            imageViewFoto.setListenerCallbacks(this);

            imageButtonNavBefore.setOnClickListener(this);
            imageButtonNavNext.setOnClickListener(this);

            bDataSetting = false;
        }

        // Sets arrow visibility for the current photo, also when the list is null or empty.
        updateUI();

        return rootView;
    }

    /**
     * Views other than the two arrow buttons fall through both checks and do nothing.
     */
    public void onClick(View view) {
        boolean bNavigateBefore = false;
        boolean bNavigateNext = false;

        int iID = view.getId();
        if( iID == R.id.foto_detail_imageButton_navigate_before) {
            bNavigateBefore = true;
        }
        else if(iID == R.id.foto_detail_imageButton_navigate_next) {
            bNavigateNext = true;
        }

        if( bNavigateBefore) {
            navigateBefore();
        }
        else if( bNavigateNext) {
            navigateNext();
        }
    }

    private void setFotoItemDataToView() {
        // The previous flag value is restored at the end rather than cleared, so a call from
        // inside onCreateView does not end that outer guard early.
        boolean bDataSettingLocal = bDataSetting;
        bDataSetting = true;

        if( mTBFotoItem != null) {
            mInstanceState.setItemFotoID(mTBFotoItem.getId());
            editTextFotoText.setText(mTBFotoItem.getText());
            imageViewFoto.loadImage(mTBFotoItem.getFullFilename());
        }

        bDataSetting = bDataSettingLocal;
    }

    private void navigateBefore() {
        // Saves the current photo before switching, since its views are overwritten right after.
        Save();
        // Example: photos at indexes 0 to 2 with index 2 shown gives index 1, and updateUI then
        // makes both arrows visible.
        int iIndex = mTBFotoListe.ITEMS.indexOf(mTBFotoItem);
        iIndex = iIndex -1;
        mTBFotoItem = mTBFotoListe.ITEMS.get(iIndex);  // muss den vorherigen Returnen, da canNavigateBefore geprüft

        setFotoItemDataToView();
        updateUI();
    }

    private void navigateNext() {
        Save();
        // Relies on the next arrow being visible only when canNavigateNext holds. Example: index 1
        // of three photos gives index 2, after which updateUI hides the next arrow because 2 is
        // the last index.
        int iIndex = mTBFotoListe.ITEMS.indexOf(mTBFotoItem);
        iIndex = iIndex + 1;
        mTBFotoItem = mTBFotoListe.ITEMS.get(iIndex);

        setFotoItemDataToView();
        updateUI();
    }

    /**
     * Visibility is changed only when it differs, and each arrow's label always follows its
     * button.
     */
    private void updateUI() {
        // Buttons sichtbar oder nicht
        int iVisibility = imageButtonNavBefore.getVisibility();
        // Unlike GONE, INVISIBLE keeps the button's space in the layout.
        int iVisibilityNew = canNavigateBefore() ? View.VISIBLE : View.INVISIBLE;   // Sichtbar oder un-sichtbar, weil dann plätz festgelegt sind.
        if( iVisibility != iVisibilityNew) {
            imageButtonNavBefore.setVisibility(iVisibilityNew);
            textViewNavBefore.setVisibility(iVisibilityNew);
        }

        // weiter
        iVisibility = imageButtonNavNext.getVisibility();
        iVisibilityNew = canNavigateNext() ? View.VISIBLE : View.INVISIBLE;
        if( iVisibility != iVisibilityNew) {
            imageButtonNavNext.setVisibility(iVisibilityNew);
            textViewNavNext.setVisibility(iVisibilityNew);
        }
    }

    private boolean canNavigateBefore() {
        // Index 0, a photo not in the list (indexOf gives −1) or a list of one photo all hide the
        // previous arrow.
        return (    (mTBFotoListe != null)  &&
                    (mTBFotoListe.ITEMS.size() > 1) &&
                    (mTBFotoItem != null) &&
                    (mTBFotoListe.ITEMS.indexOf(mTBFotoItem) > 0));
    }

    private boolean canNavigateNext() {
        boolean bResult = false;
        if( (mTBFotoListe != null) && (mTBFotoListe.ITEMS.size() > 1) && (mTBFotoItem != null)) {
            int iIndex = mTBFotoListe.ITEMS.indexOf(mTBFotoItem);
            // Example: three photos, index 1 gives 1 < 2 so next shows; index 2 hides it.
            if( iIndex >= 0 && iIndex < (mTBFotoListe.ITEMS.size() - 1)) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Until onCreateView has bound the image view, the undo and redo methods report false and do
     * nothing; afterwards they pass straight to the image view.
     */
    public boolean canUndo() {
        if( imageViewFoto != null) {
            return imageViewFoto.canUndo();
        }
        return false;
    }

    public void undo() {
        if( imageViewFoto != null) {
            imageViewFoto.undo();
        }
    }

    public boolean canRedo() {
        if( imageViewFoto != null) {
            return imageViewFoto.canRedo();
        }
        return false;
    }

    public void redo() {
        if( imageViewFoto != null) {
            imageViewFoto.redo();
        }
    }

    /**
     * Deletes the shown photo and shows the one now at its index, or the one before it if it was
     * last. Example: three photos, deleting index 2 leaves two, so the index falls to 1. Deleting
     * the only photo gives −1, so mTBFotoItem stays null and the views keep the deleted photo's
     * content. The result is always true.
     */
    public boolean DeleteFoto() {
        if( mTBFotoItem != null) {

            int iIndex = mTBFotoListe.ITEMS.indexOf(mTBFotoItem);

            mTBFotoListe.DeleteTBFotoItem(mTBFotoItem);
            mTBFotoItem = null;

            if( iIndex >= mTBFotoListe.ITEMS.size() ) {
                iIndex = iIndex -1;
            }

            if( iIndex >= 0) {
                mTBFotoItem = mTBFotoListe.ITEMS.get(iIndex);
                setFotoItemDataToView();
                updateUI();
            }

        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes pending caption and image edits before the state, which holds the current photo
        // id, goes into the Bundle.
        Save();
        mInstanceState.toBundle(outState);
    }

    public void Save() {
        if( mTBFotoItem != null) {
            // Text
            String sText = editTextFotoText.getText().toString();
            // The owning list is saved only when the caption actually differs, so navigating
            // without typing writes no list.
            if (!sText.contentEquals(mTBFotoItem.getText())) {
                mTBFotoItem.setText(sText);

                // The caption is persisted by saving the owning list loaded in onCreate, not the
                // photo list itself.
                if (mTBMangelListe != null) {
                    mTBMangelListe.Save();
                }
                if (mTBOffeneMaengelListe != null) {
                    mTBOffeneMaengelListe.save();
                }
                if (mTBVorgangListe != null) {
                    mTBVorgangListe.Save();
                }
                if (mTBProtokollListe != null) {
                    mTBProtokollListe.save();
                }

                if (mTBOffeneAnweisungListe != null) {
                    mTBOffeneAnweisungListe.save();
                }

                if (mTBVorkommnisListe != null) {
                    mTBVorkommnisListe.save();
                }
            }

            // Bild
            if (imageViewFoto != null && imageViewFoto.getModified()) {
                // Runs whether or not the caption changed, but only when the image view reports a
                // modification.
                imageViewFoto.saveImage();
            }
        }
    }

    // CALLBACKS DrawableImageView
    @Override
    public void onImageModified(boolean bModified) {
        // Image changes are forwarded with their flag as given, without the bDataSetting check the
        // caption uses.
        if (mListenerCallbacks != null) {
            mListenerCallbacks.onFotoModified(bModified);
        }
    }

    public boolean isEmptyTBFotoListe() {
        // True when no gallery could be built in onCreate or it holds no photos.
        return  ((mTBFotoListe == null) ||
                (mTBFotoListe.ITEMS.size() == 0));
    }
}
