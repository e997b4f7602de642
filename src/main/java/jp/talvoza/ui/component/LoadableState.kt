/*
 * Models a value that is loading, loaded or failed, and renders it by passing each case to one of
 * three composable callbacks.
 */
package jp.talvoza.ui.component

import androidx.compose.runtime.Composable

sealed interface LoadableState<out T> {
    data object Loading : LoadableState<Nothing>

    data class Content<T>(
        val value: T,
    ) : LoadableState<T>

    data class Error(
        val message: String,
    ) : LoadableState<Nothing>

    companion object {
        fun <T> loading(): LoadableState<T> = Loading

        fun <T> content(value: T): LoadableState<T> = Content(value)

        fun <T> error(message: String): LoadableState<T> = Error(message)
    }
}

@Composable
fun <T> LoadableState<out T>.render(
    onLoading: @Composable () -> Unit,
    onError: @Composable (message: String) -> Unit,
    onContent: @Composable (T) -> Unit,
) {
    // Binding this to s lets the smart cast expose message and value; because the interface is
    // sealed, the when covers every case.
    when (val s = this) {
        is LoadableState.Loading -> onLoading()
        is LoadableState.Error -> onError(s.message)
        is LoadableState.Content -> onContent(s.value)
    }
}
