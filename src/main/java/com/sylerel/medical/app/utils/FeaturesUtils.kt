/*
 * Holds names for the fts dynamic feature module, read from app string resources, and one shared
 * SplitInstallManager.
 */
package com.sylerel.medical.app.utils

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object FeaturesUtils {

    const val ftsResourceName = "fts"

    val ftsFeatureName: String
        get() = MyApplication.appContext.getString(R.string.fts_module)

    /**
     * The package is a fixed prefix plus the module name.
     */
    val ftsModulePackage: String
        get() = "com.soft24hours.dictionaries.dictionary25." + MyApplication.appContext.resources.getString(R.string.fts_module)

    /**
     * The manager is created on first access, so MyApplication.appContext must be set by then.
     */
    val manager: SplitInstallManager by lazy {
        SplitInstallManagerFactory.create(MyApplication.appContext)
    }
}
