/*
 * Detail screen for one offer. It binds its views, reads the offer id from the "id" argument, and
 * shows the bookmark, use and sign-in state from preferences at once. The offer itself loads in
 * the background. Bookmarked and used offer ids are stored as semicolon-joined preference strings,
 * which readIds() splits. Signing in stores the tokens, then reloads the visitor and refreshes the
 * sign buttons. onDestroyView releases both subscriptions and the view bindings.
 */
package com.pritalia.ui.fragment.offers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pritalia.R;
import com.pritalia.datas.bean.Connect;
import com.pritalia.datas.bean.Offer;
import com.pritalia.helper.Logger;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.helper.Utils;
import com.pritalia.signin.SignInStandIn;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.fragment.common.URContainerFragment;
import com.pritalia.ui.utils.ImageUtils;
import com.pritalia.ui.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Detail of the offer whose id is the "id" argument. Its views and clicks are bound by
 * OffersDetailFragment_ViewBinding.
 */
public class OffersDetailFragment extends URContainerFragment {

    private static final Logger LOGGER = Logger.getLogger(OffersDetailFragment.class);

    private static final String BOOKMARKED_OFFERS = "bookmarkedOffers";

    private static final String BURNT_OFFERS = "burntOffers";

    ImageView logo;
    ImageView bookmark;
    ImageView geoloc;
    TextView validity;
    TextView storeName;
    TextView sticker;
    TextView teaser;
    TextView content;
    ImageView commercialLogo;
    TextView commercial;
    ImageView eligibilityLogo;
    TextView eligibility;
    TextView mSignUpButton;
    TextView mSignInButton;
    TextView button;

    private Unbinder unbinder;

    private Subscription offerSubscription;

    private Subscription visitorSubscription;

    private String offerId;

    @Override
    protected void afterSetContentView() {
        unbinder = ButterKnife.bind(this, getMainLayout());
        // The id must be read before the three show calls, because each of them looks up offerId
        // in preferences.
        offerId = requireArguments().getString("id");
        showBookmark();
        showUseButton();
        showSignButtons();
        // The subscription is kept so that onDestroyView can cancel it.
        offerSubscription = mDataManager.getOffer(UBOneSharedPreferencesHelper.getSelectedCenter().getPcCode(), offerId)
                .subscribe(this::showOffer, e -> LOGGER.e("Error while loading the offer " + offerId, e));
    }

    private void showOffer(Offer offer) {
        // Each logo is loaded only when its URL is non-empty; otherwise the view keeps its layout
        // drawable.
        loadLogo(logo, offer.getLogo());
        validity.setText(offer.getValidity());
        storeName.setText(offer.getStoreName());
        sticker.setText(offer.getSticker());
        teaser.setText(offer.getTeaser());
        Utils.setTextViewHtml(content, offer.getContent(), requireActivity());
        loadLogo(commercialLogo, offer.getCommercialLogo());
        commercial.setText(offer.getCommercial());
        loadLogo(eligibilityLogo, offer.getEligibilityLogo());
        eligibility.setText(offer.getEligibility());
    }

    private void loadLogo(ImageView imageView, String url) {
        if (StringUtils.isNotEmpty(url)) {
            ImageUtils.loadImageIntoView(requireContext(), imageView, url);
        }
    }

    void switchBookmark() {
        List<String> bookmarkedOffers = readIds(BOOKMARKED_OFFERS);
        // remove() returns false when the id is absent, so one call toggles it: with "a;b" stored,
        // offer "b" leaves "a" and offer "c" gives "a;b;c".
        if (!bookmarkedOffers.remove(offerId)) {
            bookmarkedOffers.add(offerId);
        }
        UBSharedPreferencesHelper.putString(BOOKMARKED_OFFERS, TextUtils.join(";", bookmarkedOffers));
        showBookmark();
    }

    private void showBookmark() {
        bookmark.setImageResource(readIds(BOOKMARKED_OFFERS).contains(offerId)
                ? R.drawable.screens_offer_bookmark_on : R.drawable.screens_offer_bookmark_off);
    }

    /**
     * Shows the offer's store in a map app.
     */
    void goToPlan() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(storeName.getText().toString())));
        startActivity(intent);
    }

    void signUp() {
        connect();
    }

    void signIn() {
        // Sign-up and sign-in run the same flow.
        connect();
    }

    /**
     * Signs in through the sign-in service, stores the tokens and loads the visitor.
     */
    private void connect() {
        SignInStandIn.signIn(requireContext(), new SignInStandIn.Callback() {
            @Override
            public void onSignedIn(Connect.TokenResponse tokens) {
                UBSharedPreferencesHelper.connectUser(tokens, requireContext());
                // The buttons are refreshed only after the visitor loads; a failure just logs and
                // leaves them as they are.
                visitorSubscription = mDataManager.getVisitor().subscribe(response -> showSignButtons(),
                        e -> LOGGER.e("Error while loading the visitor", e));
            }

            @Override
            public void onError(Exception error) {
                LOGGER.e("Sign-in failed", error);
            }
        });
    }

    private void showSignButtons() {
        // Both buttons hide together once ContainerActivity reports a connected user.
        int visibility = ContainerActivity.isUserConnected() ? View.GONE : View.VISIBLE;
        mSignUpButton.setVisibility(visibility);
        mSignInButton.setVisibility(visibility);
    }

    void useOffer() {
        // The guard keeps an id from being appended twice to the used list.
        if (!UBSharedPreferencesHelper.isOfferBurned(offerId)) {
            List<String> burntOffers = readIds(BURNT_OFFERS);
            burntOffers.add(offerId);
            UBSharedPreferencesHelper.putString(BURNT_OFFERS, TextUtils.join(";", burntOffers));
        }
        showUseButton();
    }

    private void showUseButton() {
        if (UBSharedPreferencesHelper.isOfferBurned(offerId)) {
            button.setText(R.string.screens_offer_used);
            button.setEnabled(false);
        } else {
            button.setText(R.string.screens_offer_use);
        }
    }

    /**
     * The ids of a semicolon-separated preference.
     */
    private static List<String> readIds(String key) {
        List<String> ids = new ArrayList<>();
        // An unset preference yields "", whose split gives one empty element; the empty check
        // filters it, so readIds() returns an empty list. Empty pieces from ";;" are skipped the
        // same way.
        for (String id : UBSharedPreferencesHelper.getString(key, "").split(";")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public void onDestroyView() {
        offerSubscription.unsubscribe();
        // This subscription exists only after a sign-in, so it may still be null.
        if (visitorSubscription != null) {
            visitorSubscription.unsubscribe();
        }
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return getString("screens_offer_title");
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.fragment_offers_detail;
    }
}
