/*
 * Holds direct references to the views of the main activity layout so the rest of the program can
 * reach them without repeated id lookups. A caller either inflates the layout through one of the
 * two inflate methods or passes an already inflated view to bind. Both inflate methods end in
 * bind, which looks up every required id under the given root in a fixed order and builds the
 * binding from the results. The first id that cannot be found stops the lookups and ends in a
 * NullPointerException naming that id's resource. Once built, a binding never changes: every field
 * is final and set once by the private constructor, and getRoot returns the layout's LinearLayout
 * root.
 */
package com.beltavia.studio.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltavia.studio.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Implements ViewBinding, so code written against that interface can still reach the root through
 * getRoot. The constructor is private and called only from bind after every lookup has succeeded,
 * so each instance has all of its views found before it exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; the cast in bind makes it a LinearLayout, so
   * the typed return needs no further check.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and points at a view inside rootView. Keeping the binding
   * past the life of that view tree therefore keeps all of these views in memory as well.
   */
  @NonNull
  public final FrameLayout bannerAd;

  @NonNull
  public final FrameLayout bannerAdBottom;

  @NonNull
  public final FrameLayout bannerWebEarn1;

  @NonNull
  public final FrameLayout bannerWebEarn2;

  @NonNull
  public final FrameLayout bannerWebM3u8;

  @NonNull
  public final FrameLayout bannerWebPrivacy;

  @NonNull
  public final LinearLayout bottomNavigation;

  /**
   * Each field's type has to match the class the layout declares for its id. bind assigns each
   * lookup straight into this type, so a mismatch shows up as a ClassCastException during bind
   * rather than later at first use.
   */
  @NonNull
  public final Button btnChooseVideo;

  @NonNull
  public final Button btnClearLogo;

  @NonNull
  public final Button btnPickLogo;

  @NonNull
  public final ImageButton btnPreviewMute;

  @NonNull
  public final Button btnResetStudio;

  @NonNull
  public final Button btnScreenLocal169;

  @NonNull
  public final Button btnScreenLocal916;

  @NonNull
  public final Button btnScreenM3u8;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final LinearLayout earn1WebScreen;

  @NonNull
  public final WebView earn1WebView;

  @NonNull
  public final LinearLayout earn2WebScreen;

  @NonNull
  public final WebView earn2WebView;

  @NonNull
  public final EditText etM3u8;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etStreamKey;

  @NonNull
  public final EditText etWatermarkText;

  @NonNull
  public final LinearLayout infoWebScreen;

  @NonNull
  public final WebView infoWebView;

  @NonNull
  public final RadioGroup localAspectGroup;

  /**
   * localPreviewTexture and previewTexture are two distinct TextureView fields bound to separate
   * ids. bind requires both ids to exist in the layout whatever their visibility, because a lookup
   * by id also finds views that are hidden or gone.
   */
  @NonNull
  public final TextureView localPreviewTexture;

  @NonNull
  public final ImageView logoOverlay;

  @NonNull
  public final LinearLayout m3u8Card;

  @NonNull
  public final ScrollView mainContentScroll;

  @NonNull
  public final TextView navEarn1;

  @NonNull
  public final TextView navHome;

  @NonNull
  public final TextView navM3u8;

  @NonNull
  public final TextView navMore;

  @NonNull
  public final TextView navPrivacy;

  @NonNull
  public final FrameLayout pageContainer;

  @NonNull
  public final FrameLayout previewCanvas;

  @NonNull
  public final LinearLayout previewCard;

  @NonNull
  public final TextureView previewTexture;

  @NonNull
  public final LinearLayout privacyWebScreen;

  @NonNull
  public final WebView privacyWebView;

  @NonNull
  public final RadioButton rbAspect169;

  @NonNull
  public final RadioButton rbAspect916;

  @NonNull
  public final RadioButton rbFile;

  @NonNull
  public final RadioButton rbM3u8;

  @NonNull
  public final SwipeRefreshLayout refreshEarn1;

  @NonNull
  public final SwipeRefreshLayout refreshEarn2;

  @NonNull
  public final SwipeRefreshLayout refreshM3u8;

  @NonNull
  public final SwipeRefreshLayout refreshPrivacy;

  @NonNull
  public final SeekBar seekBrightness;

  @NonNull
  public final SeekBar seekContrast;

  @NonNull
  public final SeekBar seekHue;

  @NonNull
  public final SeekBar seekLogoSize;

  @NonNull
  public final SeekBar seekOverlayOpacity;

  @NonNull
  public final SeekBar seekSaturation;

  @NonNull
  public final SeekBar seekTextSize;

  @NonNull
  public final LinearLayout sourceCard;

  @NonNull
  public final RadioGroup sourceGroup;

  @NonNull
  public final Spinner spinnerVoiceEffect;

  @NonNull
  public final LinearLayout streamScreenTabs;

  @NonNull
  public final LinearLayout studioCard;

  /**
   * Typed as the Material Components SwitchMaterial, so the layout must declare that class or a
   * subclass of it for this id.
   */
  @NonNull
  public final SwitchMaterial switchLoop;

  @NonNull
  public final TextView textOverlay;

  @NonNull
  public final TextView tvLocalAspectDescription;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvVideoName;

  @NonNull
  public final LinearLayout videoCard;

  @NonNull
  public final TextView videoHandleBottomLeft;

  @NonNull
  public final TextView videoHandleBottomRight;

  @NonNull
  public final TextView videoHandleTopLeft;

  @NonNull
  public final TextView videoHandleTopRight;

  /**
   * Typed only as View, so any widget class in the layout is accepted for this id. Callers get
   * only View's API, such as setting a touch listener, unless they cast.
   */
  @NonNull
  public final View videoTransformTouch;

  /**
   * Takes one argument per field in the same positional order that bind passes them. Many
   * parameters share a type, so swapping two of them here or in the call in bind would still
   * compile and silently bind the wrong views to those fields.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout bannerAd,
      @NonNull FrameLayout bannerAdBottom, @NonNull FrameLayout bannerWebEarn1,
      @NonNull FrameLayout bannerWebEarn2, @NonNull FrameLayout bannerWebM3u8,
      @NonNull FrameLayout bannerWebPrivacy, @NonNull LinearLayout bottomNavigation,
      @NonNull Button btnChooseVideo, @NonNull Button btnClearLogo, @NonNull Button btnPickLogo,
      @NonNull ImageButton btnPreviewMute, @NonNull Button btnResetStudio,
      @NonNull Button btnScreenLocal169, @NonNull Button btnScreenLocal916,
      @NonNull Button btnScreenM3u8, @NonNull Button btnStartStop,
      @NonNull LinearLayout earn1WebScreen, @NonNull WebView earn1WebView,
      @NonNull LinearLayout earn2WebScreen, @NonNull WebView earn2WebView, @NonNull EditText etM3u8,
      @NonNull EditText etServerUrl, @NonNull EditText etStreamKey,
      @NonNull EditText etWatermarkText, @NonNull LinearLayout infoWebScreen,
      @NonNull WebView infoWebView, @NonNull RadioGroup localAspectGroup,
      @NonNull TextureView localPreviewTexture, @NonNull ImageView logoOverlay,
      @NonNull LinearLayout m3u8Card, @NonNull ScrollView mainContentScroll,
      @NonNull TextView navEarn1, @NonNull TextView navHome, @NonNull TextView navM3u8,
      @NonNull TextView navMore, @NonNull TextView navPrivacy, @NonNull FrameLayout pageContainer,
      @NonNull FrameLayout previewCanvas, @NonNull LinearLayout previewCard,
      @NonNull TextureView previewTexture, @NonNull LinearLayout privacyWebScreen,
      @NonNull WebView privacyWebView, @NonNull RadioButton rbAspect169,
      @NonNull RadioButton rbAspect916, @NonNull RadioButton rbFile, @NonNull RadioButton rbM3u8,
      @NonNull SwipeRefreshLayout refreshEarn1, @NonNull SwipeRefreshLayout refreshEarn2,
      @NonNull SwipeRefreshLayout refreshM3u8, @NonNull SwipeRefreshLayout refreshPrivacy,
      @NonNull SeekBar seekBrightness, @NonNull SeekBar seekContrast, @NonNull SeekBar seekHue,
      @NonNull SeekBar seekLogoSize, @NonNull SeekBar seekOverlayOpacity,
      @NonNull SeekBar seekSaturation, @NonNull SeekBar seekTextSize,
      @NonNull LinearLayout sourceCard, @NonNull RadioGroup sourceGroup,
      @NonNull Spinner spinnerVoiceEffect, @NonNull LinearLayout streamScreenTabs,
      @NonNull LinearLayout studioCard, @NonNull SwitchMaterial switchLoop,
      @NonNull TextView textOverlay, @NonNull TextView tvLocalAspectDescription,
      @NonNull TextView tvStatus, @NonNull TextView tvVideoName, @NonNull LinearLayout videoCard,
      @NonNull TextView videoHandleBottomLeft, @NonNull TextView videoHandleBottomRight,
      @NonNull TextView videoHandleTopLeft, @NonNull TextView videoHandleTopRight,
      @NonNull View videoTransformTouch) {
    // Every field is assigned exactly once here, as the final modifiers require. Adding a view to
    // the binding means adding a field, a parameter, an assignment here, a lookup in bind and an
    // argument in bind's constructor call.
    this.rootView = rootView;
    this.bannerAd = bannerAd;
    this.bannerAdBottom = bannerAdBottom;
    this.bannerWebEarn1 = bannerWebEarn1;
    this.bannerWebEarn2 = bannerWebEarn2;
    this.bannerWebM3u8 = bannerWebM3u8;
    this.bannerWebPrivacy = bannerWebPrivacy;
    this.bottomNavigation = bottomNavigation;
    this.btnChooseVideo = btnChooseVideo;
    this.btnClearLogo = btnClearLogo;
    this.btnPickLogo = btnPickLogo;
    this.btnPreviewMute = btnPreviewMute;
    this.btnResetStudio = btnResetStudio;
    this.btnScreenLocal169 = btnScreenLocal169;
    this.btnScreenLocal916 = btnScreenLocal916;
    this.btnScreenM3u8 = btnScreenM3u8;
    this.btnStartStop = btnStartStop;
    this.earn1WebScreen = earn1WebScreen;
    this.earn1WebView = earn1WebView;
    this.earn2WebScreen = earn2WebScreen;
    this.earn2WebView = earn2WebView;
    this.etM3u8 = etM3u8;
    this.etServerUrl = etServerUrl;
    this.etStreamKey = etStreamKey;
    this.etWatermarkText = etWatermarkText;
    this.infoWebScreen = infoWebScreen;
    this.infoWebView = infoWebView;
    this.localAspectGroup = localAspectGroup;
    this.localPreviewTexture = localPreviewTexture;
    this.logoOverlay = logoOverlay;
    this.m3u8Card = m3u8Card;
    this.mainContentScroll = mainContentScroll;
    this.navEarn1 = navEarn1;
    this.navHome = navHome;
    this.navM3u8 = navM3u8;
    this.navMore = navMore;
    this.navPrivacy = navPrivacy;
    this.pageContainer = pageContainer;
    this.previewCanvas = previewCanvas;
    this.previewCard = previewCard;
    this.previewTexture = previewTexture;
    this.privacyWebScreen = privacyWebScreen;
    this.privacyWebView = privacyWebView;
    this.rbAspect169 = rbAspect169;
    this.rbAspect916 = rbAspect916;
    this.rbFile = rbFile;
    this.rbM3u8 = rbM3u8;
    this.refreshEarn1 = refreshEarn1;
    this.refreshEarn2 = refreshEarn2;
    this.refreshM3u8 = refreshM3u8;
    this.refreshPrivacy = refreshPrivacy;
    this.seekBrightness = seekBrightness;
    this.seekContrast = seekContrast;
    this.seekHue = seekHue;
    this.seekLogoSize = seekLogoSize;
    this.seekOverlayOpacity = seekOverlayOpacity;
    this.seekSaturation = seekSaturation;
    this.seekTextSize = seekTextSize;
    this.sourceCard = sourceCard;
    this.sourceGroup = sourceGroup;
    this.spinnerVoiceEffect = spinnerVoiceEffect;
    this.streamScreenTabs = streamScreenTabs;
    this.studioCard = studioCard;
    this.switchLoop = switchLoop;
    this.textOverlay = textOverlay;
    this.tvLocalAspectDescription = tvLocalAspectDescription;
    this.tvStatus = tvStatus;
    this.tvVideoName = tvVideoName;
    this.videoCard = videoCard;
    this.videoHandleBottomLeft = videoHandleBottomLeft;
    this.videoHandleBottomRight = videoHandleBottomRight;
    this.videoHandleTopLeft = videoHandleTopLeft;
    this.videoHandleTopRight = videoHandleTopRight;
    this.videoTransformTouch = videoTransformTouch;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, which Java allows for an override, so
   * callers can use LinearLayout methods on the root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the returned root is not attached anywhere and its layout_
   * attributes cannot be resolved against a container. The caller has to place the root itself,
   * for instance by passing getRoot to setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the null parent is never
    // dereferenced and nothing is added to any view by this call.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since parent.addView is then called on
   * it; with false, parent may be null and only serves the inflater.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when the caller asked to attach. With true,
    // LayoutInflater would return the parent instead of the layout's root, and bind needs the
    // root. Passing parent still lets the inflater build layout params of the parent's type from
    // the root's layout_ attributes.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind throws for a missing view, the inflated
      // tree has already been added to parent and stays there.
      parent.addView(root);
    }
    // bind receives the inflated root, not parent, because every lookup searches only under the
    // view it is given.
    return bind(root);
  }

  /**
   * Does no inflating or attaching; it only searches the view passed in. The lookups run in a
   * fixed sequence, and when several ids are absent only the first one in that sequence is
   * reported. The same exception reaches callers of both inflate methods.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error can name it.
    int id;
    // A labeled block is used instead of a loop. Each failed check breaks to the code after the
    // block, which skips the return, and id still holds the identifier being looked up. For
    // example, if bannerAd is found but bannerAdBottom is not, id equals R.id.bannerAdBottom when
    // the break runs, and the throw below names that id.
    missingId: {
      id = R.id.bannerAd;
      // findChildViewById is generic in its return type, so the cast to FrameLayout happens at
      // this assignment. A view of an unrelated class under this id throws ClassCastException here
      // instead of taking the missing-view path.
      FrameLayout bannerAd = ViewBindings.findChildViewById(rootView, id);
      if (bannerAd == null) {
        break missingId;
      }

      id = R.id.bannerAdBottom;
      FrameLayout bannerAdBottom = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdBottom == null) {
        break missingId;
      }

      id = R.id.bannerWebEarn1;
      FrameLayout bannerWebEarn1 = ViewBindings.findChildViewById(rootView, id);
      if (bannerWebEarn1 == null) {
        break missingId;
      }

      id = R.id.bannerWebEarn2;
      FrameLayout bannerWebEarn2 = ViewBindings.findChildViewById(rootView, id);
      if (bannerWebEarn2 == null) {
        break missingId;
      }

      id = R.id.bannerWebM3u8;
      FrameLayout bannerWebM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (bannerWebM3u8 == null) {
        break missingId;
      }

      id = R.id.bannerWebPrivacy;
      FrameLayout bannerWebPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (bannerWebPrivacy == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      LinearLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnChooseVideo;
      Button btnChooseVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseVideo == null) {
        break missingId;
      }

      id = R.id.btnClearLogo;
      Button btnClearLogo = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogo == null) {
        break missingId;
      }

      id = R.id.btnPickLogo;
      Button btnPickLogo = ViewBindings.findChildViewById(rootView, id);
      if (btnPickLogo == null) {
        break missingId;
      }

      id = R.id.btnPreviewMute;
      ImageButton btnPreviewMute = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewMute == null) {
        break missingId;
      }

      id = R.id.btnResetStudio;
      Button btnResetStudio = ViewBindings.findChildViewById(rootView, id);
      if (btnResetStudio == null) {
        break missingId;
      }

      id = R.id.btnScreenLocal169;
      Button btnScreenLocal169 = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenLocal169 == null) {
        break missingId;
      }

      id = R.id.btnScreenLocal916;
      Button btnScreenLocal916 = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenLocal916 == null) {
        break missingId;
      }

      id = R.id.btnScreenM3u8;
      Button btnScreenM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenM3u8 == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.earn1WebScreen;
      LinearLayout earn1WebScreen = ViewBindings.findChildViewById(rootView, id);
      if (earn1WebScreen == null) {
        break missingId;
      }

      // The WebView is only located here; finding it does not configure it or load any content.
      id = R.id.earn1WebView;
      WebView earn1WebView = ViewBindings.findChildViewById(rootView, id);
      if (earn1WebView == null) {
        break missingId;
      }

      id = R.id.earn2WebScreen;
      LinearLayout earn2WebScreen = ViewBindings.findChildViewById(rootView, id);
      if (earn2WebScreen == null) {
        break missingId;
      }

      id = R.id.earn2WebView;
      WebView earn2WebView = ViewBindings.findChildViewById(rootView, id);
      if (earn2WebView == null) {
        break missingId;
      }

      id = R.id.etM3u8;
      EditText etM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (etM3u8 == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.etStreamKey;
      EditText etStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (etStreamKey == null) {
        break missingId;
      }

      id = R.id.etWatermarkText;
      EditText etWatermarkText = ViewBindings.findChildViewById(rootView, id);
      if (etWatermarkText == null) {
        break missingId;
      }

      id = R.id.infoWebScreen;
      LinearLayout infoWebScreen = ViewBindings.findChildViewById(rootView, id);
      if (infoWebScreen == null) {
        break missingId;
      }

      id = R.id.infoWebView;
      WebView infoWebView = ViewBindings.findChildViewById(rootView, id);
      if (infoWebView == null) {
        break missingId;
      }

      // localAspectGroup is looked up separately from the two aspect radio buttons further down.
      // bind checks only that each id exists somewhere under rootView, not that the buttons sit
      // inside this group.
      id = R.id.localAspectGroup;
      RadioGroup localAspectGroup = ViewBindings.findChildViewById(rootView, id);
      if (localAspectGroup == null) {
        break missingId;
      }

      id = R.id.localPreviewTexture;
      TextureView localPreviewTexture = ViewBindings.findChildViewById(rootView, id);
      if (localPreviewTexture == null) {
        break missingId;
      }

      id = R.id.logoOverlay;
      ImageView logoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (logoOverlay == null) {
        break missingId;
      }

      id = R.id.m3u8Card;
      LinearLayout m3u8Card = ViewBindings.findChildViewById(rootView, id);
      if (m3u8Card == null) {
        break missingId;
      }

      id = R.id.mainContentScroll;
      ScrollView mainContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainContentScroll == null) {
        break missingId;
      }

      id = R.id.navEarn1;
      TextView navEarn1 = ViewBindings.findChildViewById(rootView, id);
      if (navEarn1 == null) {
        break missingId;
      }

      id = R.id.navHome;
      TextView navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navM3u8;
      TextView navM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (navM3u8 == null) {
        break missingId;
      }

      id = R.id.navMore;
      TextView navMore = ViewBindings.findChildViewById(rootView, id);
      if (navMore == null) {
        break missingId;
      }

      id = R.id.navPrivacy;
      TextView navPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (navPrivacy == null) {
        break missingId;
      }

      id = R.id.pageContainer;
      FrameLayout pageContainer = ViewBindings.findChildViewById(rootView, id);
      if (pageContainer == null) {
        break missingId;
      }

      id = R.id.previewCanvas;
      FrameLayout previewCanvas = ViewBindings.findChildViewById(rootView, id);
      if (previewCanvas == null) {
        break missingId;
      }

      id = R.id.previewCard;
      LinearLayout previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.previewTexture;
      TextureView previewTexture = ViewBindings.findChildViewById(rootView, id);
      if (previewTexture == null) {
        break missingId;
      }

      id = R.id.privacyWebScreen;
      LinearLayout privacyWebScreen = ViewBindings.findChildViewById(rootView, id);
      if (privacyWebScreen == null) {
        break missingId;
      }

      id = R.id.privacyWebView;
      WebView privacyWebView = ViewBindings.findChildViewById(rootView, id);
      if (privacyWebView == null) {
        break missingId;
      }

      // rbAspect169 and rbAspect916, like rbFile and rbM3u8 below, are found by their own ids.
      // Nothing here ties them to localAspectGroup or sourceGroup, so moving a button elsewhere in
      // the layout still binds.
      id = R.id.rbAspect169;
      RadioButton rbAspect169 = ViewBindings.findChildViewById(rootView, id);
      if (rbAspect169 == null) {
        break missingId;
      }

      id = R.id.rbAspect916;
      RadioButton rbAspect916 = ViewBindings.findChildViewById(rootView, id);
      if (rbAspect916 == null) {
        break missingId;
      }

      id = R.id.rbFile;
      RadioButton rbFile = ViewBindings.findChildViewById(rootView, id);
      if (rbFile == null) {
        break missingId;
      }

      id = R.id.rbM3u8;
      RadioButton rbM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (rbM3u8 == null) {
        break missingId;
      }

      id = R.id.refreshEarn1;
      SwipeRefreshLayout refreshEarn1 = ViewBindings.findChildViewById(rootView, id);
      if (refreshEarn1 == null) {
        break missingId;
      }

      id = R.id.refreshEarn2;
      SwipeRefreshLayout refreshEarn2 = ViewBindings.findChildViewById(rootView, id);
      if (refreshEarn2 == null) {
        break missingId;
      }

      id = R.id.refreshM3u8;
      SwipeRefreshLayout refreshM3u8 = ViewBindings.findChildViewById(rootView, id);
      if (refreshM3u8 == null) {
        break missingId;
      }

      id = R.id.refreshPrivacy;
      SwipeRefreshLayout refreshPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (refreshPrivacy == null) {
        break missingId;
      }

      id = R.id.seekBrightness;
      SeekBar seekBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBrightness == null) {
        break missingId;
      }

      id = R.id.seekContrast;
      SeekBar seekContrast = ViewBindings.findChildViewById(rootView, id);
      if (seekContrast == null) {
        break missingId;
      }

      id = R.id.seekHue;
      SeekBar seekHue = ViewBindings.findChildViewById(rootView, id);
      if (seekHue == null) {
        break missingId;
      }

      id = R.id.seekLogoSize;
      SeekBar seekLogoSize = ViewBindings.findChildViewById(rootView, id);
      if (seekLogoSize == null) {
        break missingId;
      }

      id = R.id.seekOverlayOpacity;
      SeekBar seekOverlayOpacity = ViewBindings.findChildViewById(rootView, id);
      if (seekOverlayOpacity == null) {
        break missingId;
      }

      id = R.id.seekSaturation;
      SeekBar seekSaturation = ViewBindings.findChildViewById(rootView, id);
      if (seekSaturation == null) {
        break missingId;
      }

      id = R.id.seekTextSize;
      SeekBar seekTextSize = ViewBindings.findChildViewById(rootView, id);
      if (seekTextSize == null) {
        break missingId;
      }

      id = R.id.sourceCard;
      LinearLayout sourceCard = ViewBindings.findChildViewById(rootView, id);
      if (sourceCard == null) {
        break missingId;
      }

      // As with the aspect group, finding sourceGroup says nothing about which radio buttons it
      // contains or which one is checked.
      id = R.id.sourceGroup;
      RadioGroup sourceGroup = ViewBindings.findChildViewById(rootView, id);
      if (sourceGroup == null) {
        break missingId;
      }

      id = R.id.spinnerVoiceEffect;
      Spinner spinnerVoiceEffect = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVoiceEffect == null) {
        break missingId;
      }

      id = R.id.streamScreenTabs;
      LinearLayout streamScreenTabs = ViewBindings.findChildViewById(rootView, id);
      if (streamScreenTabs == null) {
        break missingId;
      }

      id = R.id.studioCard;
      LinearLayout studioCard = ViewBindings.findChildViewById(rootView, id);
      if (studioCard == null) {
        break missingId;
      }

      // The assignment casts to SwitchMaterial, so a plain platform Switch under this id would
      // fail here with ClassCastException.
      id = R.id.switchLoop;
      SwitchMaterial switchLoop = ViewBindings.findChildViewById(rootView, id);
      if (switchLoop == null) {
        break missingId;
      }

      id = R.id.textOverlay;
      TextView textOverlay = ViewBindings.findChildViewById(rootView, id);
      if (textOverlay == null) {
        break missingId;
      }

      id = R.id.tvLocalAspectDescription;
      TextView tvLocalAspectDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalAspectDescription == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvVideoName;
      TextView tvVideoName = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoName == null) {
        break missingId;
      }

      id = R.id.videoCard;
      LinearLayout videoCard = ViewBindings.findChildViewById(rootView, id);
      if (videoCard == null) {
        break missingId;
      }

      id = R.id.videoHandleBottomLeft;
      TextView videoHandleBottomLeft = ViewBindings.findChildViewById(rootView, id);
      if (videoHandleBottomLeft == null) {
        break missingId;
      }

      id = R.id.videoHandleBottomRight;
      TextView videoHandleBottomRight = ViewBindings.findChildViewById(rootView, id);
      if (videoHandleBottomRight == null) {
        break missingId;
      }

      id = R.id.videoHandleTopLeft;
      TextView videoHandleTopLeft = ViewBindings.findChildViewById(rootView, id);
      if (videoHandleTopLeft == null) {
        break missingId;
      }

      id = R.id.videoHandleTopRight;
      TextView videoHandleTopRight = ViewBindings.findChildViewById(rootView, id);
      if (videoHandleTopRight == null) {
        break missingId;
      }

      // This is the last lookup. Control reaches the constructor call only if it succeeds, so
      // every argument passed there is non-null, matching the constructor's @NonNull annotations.
      id = R.id.videoTransformTouch;
      View videoTransformTouch = ViewBindings.findChildViewById(rootView, id);
      if (videoTransformTouch == null) {
        break missingId;
      }

      // The cast of rootView runs only after all lookups. A missing child is therefore reported
      // first, and a root that is not a LinearLayout fails with ClassCastException only once every
      // required child has been found.
      return new ActivityMainBinding((LinearLayout) rootView, bannerAd, bannerAdBottom,
          bannerWebEarn1, bannerWebEarn2, bannerWebM3u8, bannerWebPrivacy, bottomNavigation,
          btnChooseVideo, btnClearLogo, btnPickLogo, btnPreviewMute, btnResetStudio,
          btnScreenLocal169, btnScreenLocal916, btnScreenM3u8, btnStartStop, earn1WebScreen,
          earn1WebView, earn2WebScreen, earn2WebView, etM3u8, etServerUrl, etStreamKey,
          etWatermarkText, infoWebScreen, infoWebView, localAspectGroup, localPreviewTexture,
          logoOverlay, m3u8Card, mainContentScroll, navEarn1, navHome, navM3u8, navMore, navPrivacy,
          pageContainer, previewCanvas, previewCard, previewTexture, privacyWebScreen,
          privacyWebView, rbAspect169, rbAspect916, rbFile, rbM3u8, refreshEarn1, refreshEarn2,
          refreshM3u8, refreshPrivacy, seekBrightness, seekContrast, seekHue, seekLogoSize,
          seekOverlayOpacity, seekSaturation, seekTextSize, sourceCard, sourceGroup,
          spinnerVoiceEffect, streamScreenTabs, studioCard, switchLoop, textOverlay,
          tvLocalAspectDescription, tvStatus, tvVideoName, videoCard, videoHandleBottomLeft,
          videoHandleBottomRight, videoHandleTopLeft, videoHandleTopRight, videoTransformTouch);
    }
    // Turns the numeric id into its full resource name so the message is readable. For the status
    // view it yields "com.beltavia.studio:id/tvStatus", and the message becomes "Missing required view
    // with ID: com.beltavia.studio:id/tvStatus". The id always comes from R here, so the name lookup
    // has a resource to resolve.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller of bind or inflate ever receives a partly
    // filled binding; nothing in the class catches this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
