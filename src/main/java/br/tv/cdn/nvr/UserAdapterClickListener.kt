package br.tv.cdn.nvr

/** A user row's click: ActionClickListener's user-row branch (mode 7) opens the user's details. */
typealias UserAdapterClickListener = ActionClickListener
