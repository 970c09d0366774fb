package com.fentenex.csa.activities;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Add support for including any user-defined Glide module.
 */
@GlideModule
public final class FentenexGlideModule extends AppGlideModule {
}
