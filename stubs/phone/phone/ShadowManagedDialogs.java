// Stands in for the phone's own managed dialogs of android.app.Activity, on for every run through
// robolectric.properties: as on a phone, showDialog calls the activity's onPrepareDialog each time
// it shows a dialog, also one that it created before, where Robolectric's ShadowActivity only
// shows that dialog again.
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
					ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
