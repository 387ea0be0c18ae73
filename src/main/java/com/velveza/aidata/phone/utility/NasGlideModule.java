package com.velveza.aidata.phone.utility;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: it makes Glide generate GlideApp in this package.
 */
@GlideModule
public final class NasGlideModule extends AppGlideModule {
}
