package br.tv.cdn.nvr.device

object DeviceModelDataHolder {
  // Shared list of device models, empty until filled in elsewhere
  @JvmField
  var models: List<Any?> = emptyList()
}
