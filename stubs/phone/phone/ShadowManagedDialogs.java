// Stands in for the phone's own managed dialogs of android.app.Activity, on for every run through
// robolectric.properties: where Robolectric's ShadowActivity keeps dialogs of its own, this runs
// the framework's managed-dialog code as a phone does. So showDialog calls the activity's
// onPrepareDialog each time it shows a dialog, also one that it created before; a recreated
// activity gets back the dialogs that were showing; and a destroyed activity has none left.
package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
