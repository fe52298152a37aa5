// Stand-in for androidx.activity.result.contract (Google's androidx.activity is not on Maven Central):
// the contract type and OpenDocumentTree, answered through startActivityForResult/onActivityResult.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    /** Input: optional initial folder (DocumentsContract.EXTRA_INITIAL_URI); output: the chosen tree URI or null. */
    class OpenDocumentTree : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                if (input != null) putExtra(DocumentsContract.EXTRA_INITIAL_URI, input)
            }
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
