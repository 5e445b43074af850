package br.tv.cdn.nvr;

public final class BuildConfig {
}
