package com.evveza.itodo.ui.calendar
