package com.melvaren.app.jinchuhuo.ui.account;
