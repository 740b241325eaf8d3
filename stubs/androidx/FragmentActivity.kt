// Stand-in for androidx.fragment.app.FragmentActivity (its AAR is not served here).
package androidx.fragment.app

open class FragmentActivity : androidx.activity.ComponentActivity()
