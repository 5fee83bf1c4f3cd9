package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The upgrade prompt MainActivity shows after the version check. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeDialogTest {

    @Test
    public void forcedUpgradeOffersOnlyTheUpdate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        activity.showForceUpgradeDialog(false, new ForceUpgradeDialog.ForceUpgradeListener() {
            @Override
            public void onUpdate() {
                answers.add("update");
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ForceUpgradeErrorDialog");

        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.button_close).getVisibility());
        dialog.getDialog().findViewById(R.id.button_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("update"), answers);
        assertFalse(dialog.isAdded());
    }
}
