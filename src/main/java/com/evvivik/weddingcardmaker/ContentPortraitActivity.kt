package com.evvivik.weddingcardmaker

/**
 * The new-card editor for portrait templates. It is ContentOrientationActivity; the template JSON
 * stored on the profile gives the page its size.
 */
class ContentPortraitActivity : ContentOrientationActivity()
