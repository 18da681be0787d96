/*
 * Checks that xkUtil.ShowToast, given only a message, shows a custom toast whose tv_Toast_Message
 * view holds that text.
 */
package com.zenrarex.xk.commonui.toast;

import static org.junit.Assert.assertTrue;

import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class xkToastTest {
    @Test
    public void showsItsMessage() {
        xkUtil.ShowToast("전화번호를 입력해 주세요.");
        assertTrue(ShadowToast.showedCustomToast("전화번호를 입력해 주세요.", R.id.tv_Toast_Message));
    }
}
