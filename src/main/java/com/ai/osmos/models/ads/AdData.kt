package com.ai.osmos.models.ads

// Data class to hold multiple types of ads together
data class AdData(
    val ads: Map<String, List<BaseAd>>,
    val imageAdList: List<ImageAd> = emptyList(), // List of image ads
    val videoAdList: List<VideoAd> = emptyList(), // List of video ads
    val carouselAdList: List<CarouselAd> = emptyList() // List of carousel ads
)
