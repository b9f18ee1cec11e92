/*
 * Function object that passes each ad and id straight on to the wrapped lambda.
 */
package ads.carousel

import com.ai.osmos.models.ads.ImageAd

class AdListenerAdapter(val listener: (ImageAd, String) -> Unit) : ((ImageAd, String) -> Unit) {
    override fun invoke(imageAd: ImageAd, cliUbid: String) {
        listener.invoke(imageAd, cliUbid)
    }
}
