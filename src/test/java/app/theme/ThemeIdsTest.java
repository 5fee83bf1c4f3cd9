/*
 * Walks every static int[] field of ResourceIdSets and IconIds by reflection. It resolves each id
 * against Robolectric's application resources, checking the id's type name and that the resource
 * loads. A count of checked ids makes the test fail if reflection finds too few.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.valletro.cms.IconIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The theme sets hold raw ids: each must still name a colour (type 0x06) or drawable (0x08) that
 * loads, as must the sets read by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeIdsTest {

    @Test
    public void everyRawIdOfTheThemeSetsLoads() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> sets : new Class<?>[]{ResourceIdSets.class, IconIds.class}) {
            for (Field field : sets.getDeclaredFields()) {
                // Instance fields and fields of other types are skipped, and field.get(null) below
                // works only for static fields.
                if (field.getType() != int[].class || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                for (int id : (int[]) field.get(null)) {
                    String type = res.getResourceTypeName(id);
                    // The shift binds before the mask, so this takes bits 16 to 23, the type byte:
                    // 0x7f060012 >> 16 is 0x7f06, which is masked to 0x06.
                    if ((id >> 16 & 0xff) == 0x06) {
                        assertEquals(field.getName(), "color", type);
                        res.getColor(id, null);
                    } else {
                        assertEquals(field.getName(), "drawable", type);
                        assertNotNull(field.getName(), res.getDrawable(id, null));
                    }
                    checked++;
                }
            }
        }
        // At least 4 * (345 + 40) = 1540 ids must have been checked, so the test fails if far
        // fewer were found.
        assertTrue(checked >= 4 * (345 + 40));
    }
}
