/*
 * Keeps a list of base64-encoded photos and shows each one as a thumbnail with a delete button.
 * Unless read-only, it also lets the user add photos from the camera, up to five counting the
 * thumbnails on screen. The list is loaded from intent extras, saved state or arguments, plus
 * files handed over by IssueViolationActivity, and it is written back in onSaveInstanceState. The
 * images, image views and view containers are three parallel lists that share one index order. A
 * delete tap only reports a tag naming the index to the delegate, and deletePhoto takes a tag of
 * that same form to remove the entry from all three lists. Camera photos are processed on a
 * background thread and then added on the UI thread.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.activity.IssueViolationActivity;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.CameraHelper;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdditionalPhotosFragment extends Fragment implements View.OnClickListener {

    /**
     * One key names the image list in intent extras, fragment arguments and saved state. In extras
     * it holds a String array; in arguments and saved state it holds an ArrayList.
     */
    public static final String BASE_64_ENCODED_IMAGES_KEY = "ADDITIONAL_PHOTOS_FRAGMENT_BASE_64_ENCODED_IMAGES_KEY";
    public static final String READ_ONLY_MODE = "ADDITIONAL_PHOTOS_FRAGMENT_READ_ONLY_MODE";
    private static final String CAMERA_INTENT_KEY = "ADDITIONAL_PHOTOS_FRAGMENT_CAMERA_INTENT_KEY";

    /**
     * Tags have the form prefix, colon, index, for example the prefix followed by ":2" for the
     * third photo; deletePhoto reads the part after the colon.
     */
    static private final String DELETE_PHOTO_DIALOG_TAG_PREFIX = "ADDITIONAL_PHOTOS_DELETE_PHOTO";

    static private String deletePhotoTag(int index) {
        return DELETE_PHOTO_DIALOG_TAG_PREFIX + ":" + index;
    }

    /**
     * A null tag returns false instead of throwing.
     */
    static public boolean isDeletePhotoTag(String tag) {
        return (tag!=null && tag.startsWith(DELETE_PHOTO_DIALOG_TAG_PREFIX + ":"));
    }

    public interface AdditionalPhotosDelegate {
        void additionalPhotoDeleteClicked(String tag);
    }

    private Boolean readOnly = false;
    /**
     * A weak reference keeps the fragment from holding its delegate alive; if the delegate has
     * been collected, delete taps do nothing.
     */
    private WeakReference<AdditionalPhotosDelegate> delegate;
    /**
     * The camera request is kept from the tap until its result arrives and is saved in state,
     * because onActivityResult reads its base64Encoded value.
     */
    private CameraHelper.CameraIntent cameraIntent;
    private ArrayList<String> base64EncodedImages;
    /**
     * Weak references let these lists avoid keeping views alive after the view hierarchy is gone.
     */
    private ArrayList<WeakReference<ImageView> > imageViews;
    private ArrayList<WeakReference<View> > imageViewContainers;

    public void setDelegate(AdditionalPhotosDelegate delegate) {
        this.delegate = new WeakReference<AdditionalPhotosDelegate>(delegate);
    }

    public String[] getBase64EncodedImages() {
        String[] array = new String[0];
        // Returns an empty array, never null, when there is no list.
        return base64EncodedImages != null ? base64EncodedImages.toArray(array) : array;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists start fresh on every onCreate, so no earlier entries survive a re-creation.
        base64EncodedImages = new ArrayList<String>();
        imageViews = new ArrayList<WeakReference<ImageView> >();
        imageViewContainers = new ArrayList<WeakReference<View> >();
        // Intent extras are read first. Saved state, or fragment arguments that hold the key, then
        // replace the list rather than append to it.
        Bundle args = getActivity().getIntent().getExtras();
        // load from intent
        if (args != null) {
            readOnly = args.getBoolean(READ_ONLY_MODE, false);
            // This local shadows the field, which is why the loop writes through this.
            String[] base64EncodedImages = args.getStringArray(BASE_64_ENCODED_IMAGES_KEY);
            if (base64EncodedImages != null) {
                for (int i=0; i < base64EncodedImages.length; i++) {
                    this.base64EncodedImages.add(base64EncodedImages[i]);
                }
            }
        }
        // load from savedInstanceState
        if (savedInstanceState != null) {
            // The saved list replaces the one built from extras; it is null if the key was not
            // saved.
            base64EncodedImages = savedInstanceState.getStringArrayList(BASE_64_ENCODED_IMAGES_KEY);
            cameraIntent = savedInstanceState.getParcelable(CAMERA_INTENT_KEY);
        }
        // load from arguments
        else if (getArguments() != null && getArguments().containsKey(BASE_64_ENCODED_IMAGES_KEY)) {
            base64EncodedImages = getArguments().getStringArrayList(BASE_64_ENCODED_IMAGES_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putStringArrayList(BASE_64_ENCODED_IMAGES_KEY, base64EncodedImages);
            outState.putParcelable(CAMERA_INTENT_KEY, cameraIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.additional_photos_fragment, container, false);
        View photos = view.findViewById(R.id.additional_photos);
        View empty = view.findViewById(R.id.additional_photos_none);
        TextView label = view.findViewById(R.id.additional_photo_label);
        if (readOnly) {
            label.setText(getString(R.string.additional_photo_label));
        }
        else {
            // The 5 shown in the label is the same limit that refreshAddPhotoButton applies.
            label.setText(String.format(getString(R.string.additional_photo_input_label_format), 5));
        }

        // The empty placeholder stays hidden unless the fragment is read-only and has no images.
        empty.setVisibility(View.GONE);

        // Files handed over by IssueViolationActivity are encoded and appended, unless the list was
        // restored from saved state, which already holds them. Files that no longer exist are skipped.
        if (savedInstanceState == null && getActivity() instanceof IssueViolationActivity) {
            if (((IssueViolationActivity) getActivity()).extraImgsFromPrevActivity !=null) {
                ArrayList<File> extra_img_list = ((IssueViolationActivity) getActivity()).extraImgsFromPrevActivity;
                if (extra_img_list !=null){
                    for (int i =0;i<extra_img_list.size();i++) {
                        if (extra_img_list.get(i).exists()) {
                            base64EncodedImages.add(BitmapHelper.base64Encode(extra_img_list.get(i)));
                        }
                    }
                }
            }
        }

        // The button is refreshed once here, and each addPhoto call refreshes it again as
        // thumbnails are added.
        refreshAddPhotoButton(view);

        if (base64EncodedImages != null && !base64EncodedImages.isEmpty()) {
            final int size = getResources().getDimensionPixelSize(R.dimen.additional_photo_size);
            photos.setVisibility(View.VISIBLE);
            for (String base64EncodedImage : base64EncodedImages) {


                try {
                    // A decode failure is logged and skipped, so that image stays in the list with
                    // no view, and the three lists differ in size from then on.
                    final Bitmap bitmap = BitmapHelper.base64Decode(base64EncodedImage, size);

                    addPhoto(view, inflater, bitmap);
                }
                catch (Exception e) {
                    Utils.log("Additional Photos Fragment ", Utils.nowTicks(), "", null, null, e.getLocalizedMessage() + "for base 64 image " + base64EncodedImage);

                }
            }
        }
        else {
            photos.setVisibility(View.GONE);
            if (readOnly){
                empty.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private void refreshAddPhotoButton(View main) {
        View scrollView = main.findViewById(R.id.additional_photos);
        // The cast requires the photos view to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)scrollView.getLayoutParams();

        View addPhotoButton = main.findViewById(R.id.additional_photo_button);
        if (readOnly){
            addPhotoButton.setVisibility(View.GONE);
            params.bottomMargin = 0;
        }
        else {
            addPhotoButton.setVisibility(View.VISIBLE);
            addPhotoButton.setOnClickListener(this);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.additional_photo_button_margin);

            // The limit counts thumbnails on screen, not stored images. For example, with 5
            // thumbnails the count is 5, so the button is hidden and disabled.
            final int count = imageViews != null ? imageViews.size() : 0;
            addPhotoButton.setVisibility(count < 5 ? View.VISIBLE : View.GONE);
            addPhotoButton.setEnabled(count < 5);
        }
    }

    /**
     * This requires the fragment's view to exist, because it calls getView without a null check.
     */
    public void reset() {
        cameraIntent = null;
        if (base64EncodedImages != null) {
            base64EncodedImages.clear();
        }
        getView().findViewById(R.id.additional_photos).setVisibility(View.GONE);

        // Clearing the view lists before removing all children keeps them empty and in step with
        // the empty flex layout.
        cleanUpImagesBitmaps();
        FlexboxLayout flex = getView().findViewById(R.id.additional_photo_flex);
        flex.removeAllViews();
        refreshAddPhotoButton(getView());
    }

    private void addPhoto(final View main, LayoutInflater inflater, Bitmap bitmap) {
        FlexboxLayout flex = main.findViewById(R.id.additional_photo_flex);
        View photo = inflater.inflate(R.layout.additional_photo, flex, false);
        ImageView imageView = photo.findViewById(R.id.additional_photo_image_view);
        View deleteButton = photo.findViewById(R.id.additional_photo_remove);

        BitmapHelper.replaceBitmap(imageView, bitmap);

        flex.addView(photo);
        // The same WeakReference object is stored in the list and captured by the click handler,
        // so indexOf finds it by identity.
        final WeakReference<ImageView> weakImage = new WeakReference<>(imageView);
        final WeakReference<View> weakContainer = new WeakReference<>(photo);
        imageViews.add(weakImage);
        imageViewContainers.add(weakContainer);

        if (readOnly){
            deleteButton.setVisibility(View.GONE);
            imageView.setPadding(0, 0, 0, 0);
            photo.setBackgroundColor(0);
        }
        else {
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is looked up at tap time because earlier deletions shift entries.
                    // After index 0 is deleted, the photo that was at index 2 reports 1.
                    final int index = imageViews.indexOf(weakImage);
                    if (index != -1 && delegate != null && delegate.get() != null) {
                        delegate.get().additionalPhotoDeleteClicked(deletePhotoTag(index));
                    }
                }
            });
        }

        refreshAddPhotoButton(main);
    }
    public void deletePhoto(String tag){

        // For the tag prefix followed by ":3", split gives two parts and index becomes 3. A
        // non-numeric suffix makes parseInt throw NumberFormatException.
        int index=-1;
        if (tag!= null){
            String[] parts = tag.split(":");
            if (parts.length>1){
                index = Integer.parseInt(parts[1]);
            }
        }

        if (index != -1) {
            // Removal happens only when the three lists are equal in size and the index is in
            // range; otherwise nothing is removed, but the button is still refreshed.
            if (base64EncodedImages != null &&
                    imageViews != null &&
                    imageViewContainers != null &&
                    base64EncodedImages.size() == imageViews.size() &&
                    imageViews.size() == imageViewContainers.size() &&
                    index < base64EncodedImages.size()) {
                final WeakReference<ImageView> weakImage = imageViews.get(index);
                final WeakReference<View> weakContainer = imageViewContainers.get(index);

                // The drawable is removed before the view is dropped from the list and the layout.
                BitmapHelper.removeDrawable(weakImage.get());
                imageViews.remove(index);
                imageViewContainers.remove(index);
                base64EncodedImages.remove(index);
                ViewGroup ll = getView().findViewById(R.id.additional_photo_flex);
                if (ll!= null && weakContainer.get()!= null){
                    ll.removeView(weakContainer.get());
                }
                if (base64EncodedImages.isEmpty()) {
                    getView().findViewById(R.id.additional_photos).setVisibility(View.GONE);
                }
            }
        }
        refreshAddPhotoButton(getView());
    }

    private void cleanUpImagesBitmaps() {
        if (imageViews != null) {
            for (WeakReference<ImageView> weakImage : imageViews) {
                BitmapHelper.removeDrawable(weakImage.get());
            }
            imageViews.clear();
            // imageViewContainers is cleared under the imageViews null check because onCreate
            // creates both lists together.
            imageViewContainers.clear();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.additional_photo_button: {
                // The request is stored even when it is null; in that case no activity is started.
                cameraIntent = CameraHelper.getCameraIntent(getActivity());
                if (cameraIntent != null) {
                    startActivityForResult(cameraIntent.requestIntent, CameraHelper.REQUEST_TAKE_PHOTO);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (CameraHelper.isValidCameraResult(requestCode, resultCode)) {
            final int size = getResources().getDimensionPixelSize(R.dimen.additional_photo_size);

            // The photo is limited to the thumbnail size in both directions and converted to
            // grayscale.
            CameraHelper.Options options = new CameraHelper.Options();
            options.maxWidthInPixels = size;
            options.maxHeightInPixels = size;
            options.grayScale=true;

            final Activity activity = getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showProgressDialog(getString(R.string.processing_image));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Processing runs off the UI thread, and the result is handed back through
                    // runOnUiThread.
                    final Bitmap bitmap = CameraHelper.processPicture(activity, cameraIntent, options);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                // The string is added to the list even when the view is gone; a
                                // thumbnail is added only if a view exists.
                                base64EncodedImages.add(cameraIntent.base64Encoded);
                                if (getView() != null) {

                                    getView().findViewById(R.id.additional_photos).setVisibility(View.VISIBLE);
                                    addPhoto(getView(), getActivity().getLayoutInflater(), bitmap);
                                }

                            }
                            // The progress dialog is hidden whether or not processing returned a
                            // bitmap.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).hideProgressDialog();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The thumbnails go with the view; onCreateView adds them again for each stored image.
        cleanUpImagesBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs again after onDestroyView, when the lists may already be empty.
        cleanUpImagesBitmaps();
    }
}
