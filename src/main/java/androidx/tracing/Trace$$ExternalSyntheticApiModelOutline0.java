/*
 * Static helpers that each do one framework operation and keep no state between calls. Six build a
 * builder or value object from their arguments, five forward one getter, setter or field write to
 * the object passed in, and two do nothing. No argument is checked, so a null target throws a
 * NullPointerException at the call.
 */
package androidx.tracing;

import android.adservices.topics.GetTopicsRequest;
import android.media.ApplicationMediaCapabilities;
import android.media.AudioFocusRequest;
import android.media.MediaCodec;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewRenderProcessClient;
import android.window.OnBackInvokedDispatcher;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.exoplayer2.ui.d;
import com.applovin.impl.adview.AppLovinVideoView;

import java.util.List;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static ApplicationMediaCapabilities.Builder newApplicationMediaCapabilitiesBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

    /**
     * The int is passed unchanged to the builder as the focus-gain value.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * The new builder starts from the settings of the given request.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilderFrom(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    /**
     * The arguments go in order, as blocks to encrypt and then blocks to skip.
     */
    public static MediaCodec.CryptoInfo.Pattern newCryptoInfoPattern(int i, int i2) {
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(AppLovinFullscreenActivity appLovinFullscreenActivity) {
        return appLovinFullscreenActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Empty body, so a call has no effect.
     */
    public static void noOp() {
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // A plain field write stores the array reference itself, so later changes to that array
        // show through editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void setSystemGestureExclusionRects(d view, List list) {
        view.setSystemGestureExclusionRects(list);
    }

    /**
     * The int reaches the view unchanged.
     */
    public static void setAudioFocusRequest(AppLovinVideoView appLovinVideoView, int i) {
        appLovinVideoView.setAudioFocusRequest(i);
    }

    public static void setWebViewRenderProcessClient(com.applovin.impl.adview.d webView, WebViewRenderProcessClient webViewRenderProcessClient) {
        webView.setWebViewRenderProcessClient(webViewRenderProcessClient);
    }

    /**
     * Empty body, so a call has no effect.
     */
    public static void noOpSecondary() {
    }
}
