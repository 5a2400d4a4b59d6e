package lantanix.identity.pnvs;

import android.graphics.drawable.Drawable;

/**
 * Login page settings that the number-auth SDK's UI builder has no setter for; CordovaPNVS fills them
 * from the login config (keys CloseImgDrawable, CloseImgSize, CloseImgMarginRight) and adds the close
 * button from them.
 */
public class ExtraConfig {
    public Drawable closeImgDrawable = null;
    public int closeImgSize = 0;
    public int closeImgMarginRight = 0;

    public void setCloseImgDrawable(Drawable drawable) {
        closeImgDrawable = drawable;
    }

    public void setCloseImgSize(int size) {
        closeImgSize = size;
    }

    public void setCloseImgMarginRight(int marginRight) {
        closeImgMarginRight = marginRight;
    }
}
