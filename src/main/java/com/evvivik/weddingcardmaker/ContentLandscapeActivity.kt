package com.evvivik.weddingcardmaker

/**
 * The new-card editor for templates marked "landscapex". It is ContentOrientationActivity; the
 * template JSON stored on the profile gives the page its size.
 */
class ContentLandscapeActivity : ContentOrientationActivity()
