/*
 * Serializable CustomConfig whose copy constructor passes an existing copy to CustomConfig's copy
 * constructor.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

class CustomConfigCopy extends CustomConfig implements Serializable {
    private static final long serialVersionUID = 6427669496854847431L;

    public CustomConfigCopy() {
    }

    public CustomConfigCopy(CustomConfigCopy cfg) {
        super(cfg);
    }
};
