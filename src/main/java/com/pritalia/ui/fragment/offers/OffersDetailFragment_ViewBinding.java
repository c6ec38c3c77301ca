/*
 * Connects an OffersDetailFragment to the views of an inflated layout and later releases that
 * link. The constructor looks up each required view by id in source and stores it in the matching
 * target field. For five of those views it also installs a click listener that forwards to a
 * target method. unbind nulls every target field and detaches those listeners, so it must come
 * after the constructor and may run only once per binding.
 */
package com.pritalia.ui.fragment.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pritalia.R;

public class OffersDetailFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared first in unbind; a null value here is what marks the
   * binding as already released.
   */
  private OffersDetailFragment target;

  /**
   * The clickable views are kept here, apart from the target's typed fields, so unbind can still
   * remove their listeners after those fields have been nulled.
   */
  private View bookmarkView;

  private View geolocView;

  private View signUpView;

  private View signInView;

  private View useOfferView;

  /**
   * Every lookup goes through Utils.findRequiredView, findRequiredViewAsType or castView, which
   * throw when the id is absent from source or the view has another type. A layout lacking any of
   * these ids therefore fails here rather than leaving a null field behind.
   */
  public OffersDetailFragment_ViewBinding(final OffersDetailFragment target, View source) {
    this.target = target;

    target.logo = Utils.findRequiredViewAsType(source, R.id.offer_logo, "field 'logo'", ImageView.class);
    // The description names both the field and the click method, so the error for a missing view
    // points at both uses; castView then narrows the same view to ImageView.
    View view = Utils.findRequiredView(source, R.id.offer_bookmark, "field 'bookmark' and method 'switchBookmark'");
    target.bookmark = Utils.castView(view, R.id.offer_bookmark, "field 'bookmark'", ImageView.class);
    bookmarkView = view;
    // DebouncingOnClickListener drops further clicks that arrive in quick succession, so a rapid
    // double tap runs switchBookmark only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchBookmark();
      }
    });
    view = Utils.findRequiredView(source, R.id.offer_geoloc, "field 'geoloc' and method 'goToPlan'");
    target.geoloc = Utils.castView(view, R.id.offer_geoloc, "field 'geoloc'", ImageView.class);
    geolocView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToPlan();
      }
    });
    target.validity = Utils.findRequiredViewAsType(source, R.id.offer_validity, "field 'validity'", TextView.class);
    target.storeName = Utils.findRequiredViewAsType(source, R.id.offer_store, "field 'storeName'", TextView.class);
    target.sticker = Utils.findRequiredViewAsType(source, R.id.offer_sticker, "field 'sticker'", TextView.class);
    target.teaser = Utils.findRequiredViewAsType(source, R.id.offer_teaser, "field 'teaser'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.offer_content, "field 'content'", TextView.class);
    target.commercialLogo = Utils.findRequiredViewAsType(source, R.id.offer_commercial_logo, "field 'commercialLogo'", ImageView.class);
    target.commercial = Utils.findRequiredViewAsType(source, R.id.offer_commercial, "field 'commercial'", TextView.class);
    target.eligibilityLogo = Utils.findRequiredViewAsType(source, R.id.offer_eligibility_logo, "field 'eligibilityLogo'", ImageView.class);
    target.eligibility = Utils.findRequiredViewAsType(source, R.id.offer_eligibility, "field 'eligibility'", TextView.class);
    view = Utils.findRequiredView(source, R.id.fragment_offers_detail_sign_up_button, "field 'mSignUpButton' and method 'signUp'");
    target.mSignUpButton = Utils.castView(view, R.id.fragment_offers_detail_sign_up_button, "field 'mSignUpButton'", TextView.class);
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_offers_detail_sign_in_button, "field 'mSignInButton' and method 'signIn'");
    target.mSignInButton = Utils.castView(view, R.id.fragment_offers_detail_sign_in_button, "field 'mSignInButton'", TextView.class);
    signInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.loyalty_button, "field 'button' and method 'useOffer'");
    target.button = Utils.castView(view, R.id.loyalty_button, "field 'button'", TextView.class);
    useOfferView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.useOffer();
      }
    });
  }

  @Override
  public void unbind() {
    OffersDetailFragment target = this.target;
    // A second call finds target already null and throws instead of touching references that were
    // cleared before.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields removes the fragment's references to the views, so they can no longer
    // be reached through it after unbind.
    target.logo = null;
    target.bookmark = null;
    target.geoloc = null;
    target.validity = null;
    target.storeName = null;
    target.sticker = null;
    target.teaser = null;
    target.content = null;
    target.commercialLogo = null;
    target.commercial = null;
    target.eligibilityLogo = null;
    target.eligibility = null;
    target.mSignUpButton = null;
    target.mSignInButton = null;
    target.button = null;

    bookmarkView.setOnClickListener(null);
    bookmarkView = null;
    geolocView.setOnClickListener(null);
    geolocView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
    signInView.setOnClickListener(null);
    signInView = null;
    useOfferView.setOnClickListener(null);
    useOfferView = null;
  }
}
