package com.taldavel.smsgateway

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelLazy

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ActivityStoreProvider(this),
        ActivityFactoryProvider(this),
        ActivityCreationExtrasProvider(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { BackupScreen(viewModel) } }
    }
}
