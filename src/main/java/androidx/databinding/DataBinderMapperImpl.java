/*
 * Maps a layout resource id to the binding class for that layout and binds it to a view that is
 * already inflated. Answers are typed Object, so callers cast to the binding they expect.
 */
package androidx.databinding;

import android.view.View;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.databinding.ActivityPlusBinding;
import com.mingle.twine.databinding.ItemsSelectionBinding;
import com.mingle.twine.databinding.LanguageSelectionBinding;
import com.mingle.twine.databinding.PlusPayToUseBinding;
import com.mingle.twine.databinding.PrivacyPolicyBinding;

/**
 * The app's layouts and their bindings, as the binding compiler maps them.
 */
public class DataBinderMapperImpl {
    public static Object getDataBinder(int layoutId, View view) {
        if (layoutId == R.layout.activity_language_selection) {
            return LanguageSelectionBinding.bind(view);
        } else if (layoutId == R.layout.activity_items_selection) {
            return ItemsSelectionBinding.bind(view);
        } else if (layoutId == R.layout.activity_privacy_policy) {
            return PrivacyPolicyBinding.bind(view);
        } else if (layoutId == R.layout.activity_plus) {
            return ActivityPlusBinding.bind(view);
        } else if (layoutId == R.layout.activity_plus_pay_to_use) {
            return PlusPayToUseBinding.bind(view);
        }
        // Any other layout id gets null, including item_package, package_item and layout_toolbar,
        // so callers must bind those classes directly.
        return null;
    }
}
