package com.zenvanex.cycomi.features.ui.dialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class DialogViewModel {
    private val _systemDialogEntity = MutableStateFlow<SystemDialogEntity?>(null)

    var systemDialogEntity: StateFlow<SystemDialogEntity?> = _systemDialogEntity.asStateFlow()

    suspend fun show(entity: SystemDialogEntity) {
        // Writes happen on the main thread; immediate skips redispatch when already there. A new
        // entity waits until the dialog still shown is dismissed.
        withContext(Dispatchers.Main.immediate) {
            _systemDialogEntity.first { it == null }
            _systemDialogEntity.value = entity
        }
    }

    fun dismiss() {
        _systemDialogEntity.value = null
    }
}
