package dev.cpc.daikin.data
