/*
 * Translates between data-binding keys and the app's generated binding classes. getLayoutId turns
 * a root view's tag string into a layout resource id. getDataBinder turns such an id plus an
 * inflated root view into a binding through that layout's static bind method. convertBrIdToString
 * turns a BR property id back into its name through the InnerBrLookup table. The class keeps no
 * instance state, so its methods can be called in any order. The two switches each cover the same
 * 31 layouts, and a layout must appear in both for a tag to lead to a binding.
 */
package android.databinding;

import android.view.View;

import com.kakao.selka.R;
import com.kakao.selka.databinding.ActivityBridgeBinding;
import com.kakao.selka.databinding.ActivityCameraBinding;
import com.kakao.selka.databinding.ActivityEditBinding;
import com.kakao.selka.databinding.ActivityGalleryBinding;
import com.kakao.selka.databinding.ActivityKakaoLoginBinding;
import com.kakao.selka.databinding.ActivityPolicyBinding;
import com.kakao.selka.databinding.ActivityPreviewProfileBinding;
import com.kakao.selka.databinding.ActivitySettingsBinding;
import com.kakao.selka.databinding.ActivitySettingsLocationBinding;
import com.kakao.selka.databinding.ActivitySettingsNotificationBinding;
import com.kakao.selka.databinding.ActivitySignOutBinding;
import com.kakao.selka.databinding.DialogAlertBinding;
import com.kakao.selka.databinding.DialogShareBinding;
import com.kakao.selka.databinding.FragmentBridgeProfilePreviewBinding;
import com.kakao.selka.databinding.FragmentConListBinding;
import com.kakao.selka.databinding.FragmentConListFullBinding;
import com.kakao.selka.databinding.FragmentListFilterBinding;
import com.kakao.selka.databinding.FragmentPopupDialogBinding;
import com.kakao.selka.databinding.FragmentStickersBinding;
import com.kakao.selka.databinding.ItemCategoryBinding;
import com.kakao.selka.databinding.ItemFulllistConBinding;
import com.kakao.selka.databinding.ItemFulllistConCategoryBinding;
import com.kakao.selka.databinding.ItemListConBinding;
import com.kakao.selka.databinding.ItemListConCategoryBinding;
import com.kakao.selka.databinding.ItemListFilterBinding;
import com.kakao.selka.databinding.ItemListStickerBinding;
import com.kakao.selka.databinding.ViewBridgeProfileListItemBinding;
import com.kakao.selka.databinding.ViewGalleryFolderDropdownBinding;
import com.kakao.selka.databinding.ViewMediaPreviewBinding;
import com.kakao.selka.databinding.ViewPreviewProfileContentBinding;
import com.kakao.selka.databinding.ViewProfileWrapperBinding;

/**
 * Maps the app's data-bound layouts to their binding classes. DataBindingUtil and ViewDataBinding
 * reach it by name: a data-binding compiler writes this class into every app, and the runtime
 * library has none of its own.
 */
public class DataBinderMapper {

    /**
     * The app's minSdkVersion. From 14 on, ViewDataBinding keeps a binding in the view tag
     * R.id.dataBinding instead of the plain view tag.
     */
    public static final int TARGET_MIN_SDK = 19;

    /**
     * Holds no fields, so every instance answers every lookup the same way.
     */
    public DataBinderMapper() {
    }

    /**
     * Returns a new binding for a layout whose root is a single view, or null when the layout has
     * no binding class.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Java case labels must be constant expressions, so each R.layout id here is fixed when
        // the code is built. The matching case hands the view and the component, unchanged, to
        // that layout's generated bind(View, DataBindingComponent).
        switch (layoutId) {
            // No two layouts may share an id, because Java rejects duplicate case labels. That
            // guarantees each id leads to exactly one binding class.
            case R.layout.activity_bridge:
                // The binding class is chosen only from layoutId, and this method does not look at
                // the view's own tag. Matching the view to the id is left to the caller.
                return ActivityBridgeBinding.bind(view, bindingComponent);
            case R.layout.activity_camera:
                return ActivityCameraBinding.bind(view, bindingComponent);
            case R.layout.activity_edit:
                return ActivityEditBinding.bind(view, bindingComponent);
            case R.layout.activity_gallery:
                return ActivityGalleryBinding.bind(view, bindingComponent);
            case R.layout.activity_kakao_login:
                return ActivityKakaoLoginBinding.bind(view, bindingComponent);
            case R.layout.activity_policy:
                return ActivityPolicyBinding.bind(view, bindingComponent);
            case R.layout.activity_preview_profile:
                return ActivityPreviewProfileBinding.bind(view, bindingComponent);
            case R.layout.activity_settings:
                return ActivitySettingsBinding.bind(view, bindingComponent);
            case R.layout.activity_settings_location:
                return ActivitySettingsLocationBinding.bind(view, bindingComponent);
            case R.layout.activity_settings_notification:
                return ActivitySettingsNotificationBinding.bind(view, bindingComponent);
            case R.layout.activity_sign_out:
                return ActivitySignOutBinding.bind(view, bindingComponent);
            case R.layout.dialog_alert:
                return DialogAlertBinding.bind(view, bindingComponent);
            case R.layout.dialog_share:
                return DialogShareBinding.bind(view, bindingComponent);
            case R.layout.fragment_bridge_profile_preview:
                return FragmentBridgeProfilePreviewBinding.bind(view, bindingComponent);
            case R.layout.fragment_con_list:
                return FragmentConListBinding.bind(view, bindingComponent);
            case R.layout.fragment_con_list_full:
                return FragmentConListFullBinding.bind(view, bindingComponent);
            case R.layout.fragment_list_filter:
                return FragmentListFilterBinding.bind(view, bindingComponent);
            case R.layout.fragment_popup_dialog:
                return FragmentPopupDialogBinding.bind(view, bindingComponent);
            case R.layout.fragment_stickers:
                return FragmentStickersBinding.bind(view, bindingComponent);
            case R.layout.item_category:
                return ItemCategoryBinding.bind(view, bindingComponent);
            case R.layout.item_fulllist_con:
                return ItemFulllistConBinding.bind(view, bindingComponent);
            case R.layout.item_fulllist_con_category:
                return ItemFulllistConCategoryBinding.bind(view, bindingComponent);
            case R.layout.item_list_con:
                return ItemListConBinding.bind(view, bindingComponent);
            case R.layout.item_list_con_category:
                return ItemListConCategoryBinding.bind(view, bindingComponent);
            case R.layout.item_list_filter:
                return ItemListFilterBinding.bind(view, bindingComponent);
            case R.layout.item_list_sticker:
                return ItemListStickerBinding.bind(view, bindingComponent);
            case R.layout.view_bridge_profile_list_item:
                return ViewBridgeProfileListItemBinding.bind(view, bindingComponent);
            case R.layout.view_gallery_folder_dropdown:
                return ViewGalleryFolderDropdownBinding.bind(view, bindingComponent);
            case R.layout.view_media_preview:
                return ViewMediaPreviewBinding.bind(view, bindingComponent);
            case R.layout.view_preview_profile_content:
                return ViewPreviewProfileContentBinding.bind(view, bindingComponent);
            case R.layout.view_profile_wrapper:
                // This is the last of the 31 handled layouts. A layout that has a binding class
                // but no case here falls through to the null below.
                return ViewProfileWrapperBinding.bind(view, bindingComponent);
        }
        // This is reached for every id without a case, including 0, which getLayoutId returns for
        // a tag it does not recognise.
        return null;
    }

    /**
     * Every binding layout has a single root view, so there is no binding for several roots (a
     * {@code <merge>} root).
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Both views and layoutId are ignored, so any array of roots gets null, whatever the
        // layout.
        return null;
    }

    /**
     * Turns the tag a binding layout puts on its root, "layout/&lt;name&gt;_0", into the layout
     * id. 0 means the tag belongs to no binding layout.
     */
    public int getLayoutId(String tag) {
        // Calling hashCode on a null tag would throw NullPointerException, so a missing tag is
        // mapped straight to the "no binding layout" result.
        if (tag == null) {
            return 0;
        }
        // Switching on the string's hash jumps straight to the one case that could match, instead
        // of comparing the tag against all 31 strings in turn. Each case label is the hashCode of
        // the string compared inside that case.
        final int code = tag.hashCode();
        switch (code) {
            // Each case checks the full text after the hash match, because two different strings
            // can share a hash. A colliding tag that fails equals takes the break and ends at
            // return 0.
            case -592512891: {
                // The match is exact and case-sensitive. A tag with the same layout name but
                // another suffix, such as "_1" instead of "_0", is a different string and does not
                // match.
                if (tag.equals("layout/activity_bridge_0")) {
                    // The returned constant is the same id that getDataBinder switches on, which
                    // is how a tag leads to its binding class.
                    return R.layout.activity_bridge;
                }
                // Breaking out of the switch, rather than trying further cases, is enough here:
                // the hash has already ruled out every other listed tag.
                break;
            }
            case -936599263: {
                if (tag.equals("layout/activity_camera_0")) {
                    return R.layout.activity_camera;
                }
                break;
            }
            case 197496198: {
                if (tag.equals("layout/activity_edit_0")) {
                    return R.layout.activity_edit;
                }
                break;
            }
            case 1691738200: {
                if (tag.equals("layout/activity_gallery_0")) {
                    return R.layout.activity_gallery;
                }
                break;
            }
            case 1971878067: {
                if (tag.equals("layout/activity_kakao_login_0")) {
                    return R.layout.activity_kakao_login;
                }
                break;
            }
            case -240110610: {
                if (tag.equals("layout/activity_policy_0")) {
                    return R.layout.activity_policy;
                }
                break;
            }
            case -364259272: {
                if (tag.equals("layout/activity_preview_profile_0")) {
                    return R.layout.activity_preview_profile;
                }
                break;
            }
            case -415786017: {
                if (tag.equals("layout/activity_settings_0")) {
                    return R.layout.activity_settings;
                }
                break;
            }
            case 406956887: {
                if (tag.equals("layout/activity_settings_location_0")) {
                    return R.layout.activity_settings_location;
                }
                break;
            }
            case -1462428019: {
                if (tag.equals("layout/activity_settings_notification_0")) {
                    return R.layout.activity_settings_notification;
                }
                break;
            }
            case -1552371896: {
                if (tag.equals("layout/activity_sign_out_0")) {
                    return R.layout.activity_sign_out;
                }
                break;
            }
            case -888203365: {
                if (tag.equals("layout/dialog_alert_0")) {
                    return R.layout.dialog_alert;
                }
                break;
            }
            case 2083735902: {
                if (tag.equals("layout/dialog_share_0")) {
                    return R.layout.dialog_share;
                }
                break;
            }
            case 1504255127: {
                if (tag.equals("layout/fragment_bridge_profile_preview_0")) {
                    return R.layout.fragment_bridge_profile_preview;
                }
                break;
            }
            case 124334358: {
                if (tag.equals("layout/fragment_con_list_0")) {
                    return R.layout.fragment_con_list;
                }
                break;
            }
            case 1476474202: {
                if (tag.equals("layout/fragment_con_list_full_0")) {
                    return R.layout.fragment_con_list_full;
                }
                break;
            }
            case -1263154048: {
                if (tag.equals("layout/fragment_list_filter_0")) {
                    return R.layout.fragment_list_filter;
                }
                break;
            }
            case -482667754: {
                if (tag.equals("layout/fragment_popup_dialog_0")) {
                    return R.layout.fragment_popup_dialog;
                }
                break;
            }
            case -73675791: {
                if (tag.equals("layout/fragment_stickers_0")) {
                    return R.layout.fragment_stickers;
                }
                break;
            }
            case 505668854: {
                if (tag.equals("layout/item_category_0")) {
                    return R.layout.item_category;
                }
                break;
            }
            case -1176535576: {
                if (tag.equals("layout/item_fulllist_con_0")) {
                    return R.layout.item_fulllist_con;
                }
                break;
            }
            case -1353846153: {
                if (tag.equals("layout/item_fulllist_con_category_0")) {
                    return R.layout.item_fulllist_con_category;
                }
                break;
            }
            case -98091623: {
                if (tag.equals("layout/item_list_con_0")) {
                    return R.layout.item_list_con;
                }
                break;
            }
            case -2129376794: {
                if (tag.equals("layout/item_list_con_category_0")) {
                    return R.layout.item_list_con_category;
                }
                break;
            }
            case -1802543485: {
                if (tag.equals("layout/item_list_filter_0")) {
                    return R.layout.item_list_filter;
                }
                break;
            }
            case 1075634068: {
                if (tag.equals("layout/item_list_sticker_0")) {
                    return R.layout.item_list_sticker;
                }
                break;
            }
            case -414917522: {
                if (tag.equals("layout/view_bridge_profile_list_item_0")) {
                    return R.layout.view_bridge_profile_list_item;
                }
                break;
            }
            case 1276349105: {
                if (tag.equals("layout/view_gallery_folder_dropdown_0")) {
                    return R.layout.view_gallery_folder_dropdown;
                }
                break;
            }
            case 1103509257: {
                if (tag.equals("layout/view_media_preview_0")) {
                    return R.layout.view_media_preview;
                }
                break;
            }
            case -1661405048: {
                if (tag.equals("layout/view_preview_profile_content_0")) {
                    return R.layout.view_preview_profile_content;
                }
                break;
            }
            case 262461913: {
                if (tag.equals("layout/view_profile_wrapper_0")) {
                    return R.layout.view_profile_wrapper;
                }
                break;
            }
        }
        // Any tag that no case matched ends here. Android resource ids are never 0, so 0 cannot be
        // confused with a real layout.
        return 0;
    }

    /**
     * The name of a BR property id, or null for an unknown id.
     */
    public String convertBrIdToString(int id) {
        // The bounds check keeps an unknown id from throwing ArrayIndexOutOfBoundsException. With
        // 19 names in the table, id 0 gives "_all", id 18 gives "profile", and both 19 and -1 give
        // null.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        // The id is used directly as the array index, so the table order must match the numbering
        // of the BR ids.
        return InnerBrLookup.sKeys[id];
    }

    /**
     * The names sit in a nested holder class because the JVM initialises a class only when it is
     * first used. The array is therefore built on the first call of convertBrIdToString, not when
     * DataBinderMapper is loaded.
     */
    private static class InnerBrLookup {
        /**
         * Indexed by BR id, so the order is that of com.kakao.selka.BR.
         */
        static final String[] sKeys = new String[] {
                "_all",
                "badgeResource",
                "canAnimatedShot",
                "confirmStatus",
                "data",
                "hasData",
                "hasNewFilter",
                "hasNewNotice",
                "hasNewSticker",
                "immersiveMode",
                "inProgress",
                "isEnablePath",
                "isEnabledFacebook",
                "isEnabledInstagram",
                "isEnabledStory",
                "isLogined",
                "listener",
                "mediaInfo",
                "profile"
        };
    }
}
