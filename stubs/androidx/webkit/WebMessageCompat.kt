// Stand-in for androidx.webkit.WebMessageCompat: the text a page posted.
package androidx.webkit

class WebMessageCompat(val data: String?)
