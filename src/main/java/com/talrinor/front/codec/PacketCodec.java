/*
 * Marker interface for codecs, loaded as a Dubbo SPI extension point.
 */
package com.talrinor.front.codec;

import com.alibaba.dubbo.common.extension.SPI;

@SPI
public interface PacketCodec {
	
}
