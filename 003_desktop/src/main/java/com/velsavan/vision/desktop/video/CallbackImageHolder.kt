/*
 * Keeps an RGB image that setSize allocates and updateImage overwrites in place, reading the
 * buffer as ints straight into the raster's backing array; getImage returns it, or null before the
 * first setSize.
 */
package com.velsavan.vision.desktop.video

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer

/**
 * Holds the BufferedImage that the VLCJ callback video surface renders into.
 */
class CallbackImageHolder {
    @Volatile
    private var bufferedImage: BufferedImage? = null

    @Volatile
    private var width: Int = 0

    @Volatile
    private var height: Int = 0

    fun setSize(width: Int, height: Int) {
        // Same dimensions keep the current image; only a change allocates a new one.
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        }
    }

    fun updateImage(buffer: ByteBuffer) {
        val img = bufferedImage ?: return
        // Copy ByteBuffer into BufferedImage raster
        val dataBuffer = img.raster.dataBuffer as DataBufferInt
        val rgbArray = dataBuffer.data
        buffer.asIntBuffer().get(rgbArray)
    }

    fun getImage(): BufferedImage? = bufferedImage
}
