package org.telnovio.radiogo

/** Действие над строкой: подпись и то, что выполнить. */
class RowAction(val label: String, val run: () -> Unit)
