package dev.garvano.steptracker.ui
