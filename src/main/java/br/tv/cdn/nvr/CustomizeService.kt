package br.tv.cdn.nvr

class CustomizeService {
}
