package jp.talvoza.di

import org.koin.dsl.module

// No bindings are registered in this module.
val domainModule = module {
}
