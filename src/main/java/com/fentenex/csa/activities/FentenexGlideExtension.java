/*
 * Glide extension holder for the app's generated Glide API; it cannot be instantiated.
 */
package com.fentenex.csa.activities;

import com.bumptech.glide.annotation.GlideExtension;

@GlideExtension
public class FentenexGlideExtension {
    private FentenexGlideExtension() {
        // utility class
    }
}
