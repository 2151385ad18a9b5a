package kotlinx.android.synthetic.main.fragment_debug_flags

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R

/**
 * The view of layout fragment_debug_flags that its fragments reach by id, as the Kotlin Android
 * Extensions plugin generated it (the plugin does not run under Maven).
 */
val Fragment.recyclerView: RecyclerView
    get() = requireView().findViewById(R.id.recyclerView)
