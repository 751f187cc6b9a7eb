package com.landalio.mobilesdk;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The delegates registered with one context. A delegate registered again on a later focus gain is
 * kept once, as delegates are equal when they wrap the same EditText.
 */
final class ContextDelegates {

    final Set<BehavioEditTextDelegate> delegates = new LinkedHashSet<BehavioEditTextDelegate>();
}
