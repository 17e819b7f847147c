/*
 * Static helpers that each either construct one Android framework object from its arguments or
 * forward a single call onto an object the caller passes in. The objects built are
 * credential-manager exceptions, requests and builders, and an accessibility touch-delegate
 * record; the forwarded calls reach an OutcomeReceiver or an EditorInfo. The methods keep no
 * fields and share no state, so they can be called in any order and from any thread the passed
 * objects allow.
 */
package androidx.core.view.autofill;

import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class AutofillIdCompat$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    /**
     * Passes both strings to the constructor unchanged and in the same order, with no checks; the
     * other exception helpers below follow this pattern.
     */
    public static /* synthetic */ ClearCredentialStateException m(String str, String str2) {
        return new ClearCredentialStateException(str, str2);
    }

    public static /* synthetic */ ClearCredentialStateRequest m(Bundle bundle) {
        return new ClearCredentialStateRequest(bundle);
    }

    public static /* synthetic */ CreateCredentialException m_2(String str, String str2) {
        return new CreateCredentialException(str, str2);
    }

    /**
     * The first string is the credential type, the first bundle the credential data and the second
     * the candidate query data; swapping the two bundles compiles but sends the wrong data.
     */
    public static /* synthetic */ CreateCredentialRequest.Builder m(String str, Bundle bundle, Bundle bundle2) {
        return new CreateCredentialRequest.Builder(str, bundle, bundle2);
    }

    /**
     * Takes the same argument order as the request builder above: type, request data, then
     * candidate query data.
     */
    public static /* synthetic */ CredentialOption.Builder m_3(String str, Bundle bundle, Bundle bundle2) {
        return new CredentialOption.Builder(str, bundle, bundle2);
    }

    public static /* synthetic */ GetCredentialException m_4(String str, String str2) {
        return new GetCredentialException(str, str2);
    }

    public static /* synthetic */ GetCredentialRequest.Builder m_5(Bundle bundle) {
        return new GetCredentialRequest.Builder(bundle);
    }

    /**
     * The map is raw, so its key and value types are not checked here and a wrongly typed entry
     * fails only later.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Delivers a success value; a caller reports each outcome through either this or the error
     * helper below.
     */
    public static /* synthetic */ void m(OutcomeReceiver outcomeReceiver, Object obj) {
        outcomeReceiver.onResult(obj);
    }

    public static /* synthetic */ void m(OutcomeReceiver outcomeReceiver, Throwable th) {
        outcomeReceiver.onError(th);
    }

    /**
     * Stores the array reference itself, so any later write to the caller's array is seen through
     * the EditorInfo.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }

    public static /* synthetic */ void m$4() {
    }

    public static /* synthetic */ void m$5() {
    }

    public static /* synthetic */ void m$6() {
    }

    public static /* synthetic */ void m$7() {
    }
}
