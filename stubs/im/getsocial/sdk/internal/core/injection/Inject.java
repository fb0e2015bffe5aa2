// Stand-in for the GetSocial SDK's injection annotation (SDK not served): marks a field that
// Injector.inject fills.
package im.getsocial.sdk.internal.core.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
}
