/*
 * Fills a bundle header from an ItemBundle and ties its purchase button to an ItemController it
 * observes. The first bind inflates the description, subscribes to the controller and wires the
 * click handler. Later binds only refresh the text and cover until unbind() runs. Detaching calls
 * unbind(), which removes the description and clears the controller's observers, so the next bind
 * repeats the full setup.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.ItemController;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.views.BundleButton;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.ItemDescriptionView;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

/**
 * Displays bundle name, sub name, cover and description. Additionally sets up the bundle button,
 * which reacts to changes of the observed item controller.
 */
public class BundleItemHeaderView extends LinearLayout implements Observer {

    private ItemDescriptionView descriptionView;
    private ItemController observable;
    private BundleButton purchaseButton;

    public BundleItemHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BundleItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BundleItemHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
     }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ItemController) {
            purchaseButton.updateState((ObserverBase) observable);
        }
    }

    public void bind(ItemBundle bundle, final ItemController observable) {
        // Set header up with info
        TextView name = (TextView) findViewById(R.id.bundle_name);
        TextView subName = (TextView) findViewById(R.id.bundle_subName);
        ImageView coverImage = (ImageView) findViewById(R.id.bundle_cover);

        purchaseButton = (BundleButton) findViewById(R.id.bundle_button);

        name.setText(bundle.name);
        subName.setText(bundle.subName);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Setup runs on the first bind and on the first one after unbind. Other binds refresh
        // only the name, sub name and cover, and keep the controller and listener.
        if (descriptionView == null) {
            descriptionView = (ItemDescriptionView) inflater.inflate(R.layout.view_work_description, this, false);
            descriptionView.setBundle(bundle);
            descriptionView.setExpanded( false );

            this.observable = observable;
            observable.addObserver(this);
            purchaseButton.setBundle(observable);
            // Calling update() directly gives the button the controller's current state without
            // waiting for a notification.
            this.update(observable, null);
            purchaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    if (UserSession.getInstance(context).isLoggedIn() ) {
                        // The button is disabled before load(), so repeated taps do not call
                        // load() again until something re-enables it.
                        purchaseButton.setEnabled(false);
                        observable.load();
                    } else {
                        final Context wrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
                        new AlertDialog.Builder(wrapper)
                                .setTitle(R.string.sign_in_required_label)
                                .setMessage(R.string.bundle_sign_in_dialog_message)
                                .setPositiveButton(R.string.sign_in_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens AccountActivity with the extra_account_intent
                                        // value that its onCreate() maps to the sign-in screen.
                                        Intent intent = new Intent(context, AccountActivity.class).
                                                putExtra("extra_account_intent", "extra_signin");
                                        context.startActivity(intent);
                                    }
                                })
                                .create().show();
                    }
                }
            });


            // Inserting at the button's index places the description just before the purchase
            // button.
            addView(descriptionView, this.indexOfChild(purchaseButton));
        }

        ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(this.getResources() );
        // The cover URL is built for the content width taken from ImageLayoutManager for the
        // current resources.
        String url = CoverUrlBuilder.buildUrl(bundle.cover, 1.7777777777777777, layout.contentWidth);
        Picasso.with(getContext()).load(url).into(coverImage );
        coverImage.setContentDescription( bundle.fullName );
    }

    public void unbind() {
        // The description that setup added goes, so the next bind sets the header up again.
        this.removeView(descriptionView);
        descriptionView = null;
        // No controller is observed before the first bind. deleteObservers() removes every
        // observer of the controller, not only this view.
        if (this.observable != null) {
            this.observable.deleteObservers();
        }
    }

}
