/*
 * Holds the file path of one video found on the device.
 */
package com.solvalix.model

class LocalVideoModel(val videoPath: String)
