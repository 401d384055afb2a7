/*
 * Called by RefContentDBHelper with 0, then 100, for each unzipped file.
 */
package com.sylerel.medical.app.data.unzip

/**
 * Receives the steps of a long process, each with its percent done.
 */
interface ProcessNotify {
    fun setProgress(nameStep: String, progress: Int)
}
